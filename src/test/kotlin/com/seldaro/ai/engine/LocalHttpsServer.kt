package com.seldaro.ai.engine

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Serves [body] at every path over HTTPS on loopback, honouring `Range: bytes=N-`; records the Range headers. */
class LocalHttpsServer(dir: File, private val body: ByteArray) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String?>()
    private val ssl: SSLContext
    private val server: HttpsServer

    init {
        val store = File(dir, "ks.p12")
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-alias", "t",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret", "-keypass", "secret",
        ).redirectErrorStream(true).start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(ks, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers,
                null,
            )
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            if (!ex.requestURI.path.endsWith(".gguf")) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                ex.responseBody.use { it.write(body, from, body.size - from) }
            }
            ex.close()
        }
        server.start()
    }

    val baseUrl: String get() = "https://localhost:${server.address.port}"

    fun client(): HttpClient = HttpClient(Java) { engine { config { sslContext(ssl) } } }

    override fun close() = server.stop(0)
}
