/*
 * Runs a JDK HttpServer on a random loopback port and hands every request to the handler. Each
 * request is logged as one line of method, target, Authorization header and body, which tests
 * assert on. client() returns a Ktor client that sends every request to this server, for code that
 * builds its own host. MapCredentials is an in-memory CredentialStorage used alongside it.
 */
package com.seldaro.ai

import com.seldaro.ai.platform.CredentialStorage
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A loopback HTTP server for tests: records each request and answers with [handler]'s (status, body). */
class TestHost(private val handler: (method: String, pathAndQuery: String, body: String) -> Pair<Int, String>) :
    AutoCloseable {
    /**
     * A thread-safe list, because the server's threads append to it while the test thread reads
     * it.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val target = ex.requestURI.toString()
            val body = ex.requestBody.readBytes().decodeToString()
            // trim drops the trailing spaces left when the header and body are both empty, so the
            // line reads "GET /x".
            requests += "${ex.requestMethod} $target ${ex.requestHeaders.getFirst("Authorization").orEmpty()} $body".trim()
            val (status, text) = handler(ex.requestMethod, target, body)
            val bytes = text.toByteArray()
            // -1 tells HttpServer there is no body; a length of 0 would mean chunked encoding.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** A client whose requests to any host land on this server (for hosts the code fixes). */
    fun client(): HttpClient = HttpClient {
        install(createClientPlugin("toTestHost") {
            // Protocol, host and port are all replaced, so https URLs also arrive here as plain
            // HTTP.
            onRequest { request, _ ->
                request.url.protocol = URLProtocol.HTTP
                request.url.host = "127.0.0.1"
                request.url.port = server.address.port
            }
        })
    }

    override fun close() = server.stop(0)
}

class MapCredentials(vararg pairs: Pair<String, String>) : CredentialStorage {
    private val map = mutableMapOf(*pairs)
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String) { map[key] = value }
    override fun delete(key: String) { map.remove(key) }
}
