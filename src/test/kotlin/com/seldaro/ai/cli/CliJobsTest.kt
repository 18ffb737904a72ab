package com.seldaro.ai.cli

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** Jobs of the CLI through `runCli`, as `main` calls it. */
class CliJobsTest {
    private fun run(vararg argv: String): Pair<Int, JsonObject> {
        val bytes = ByteArrayOutputStream()
        val code = runCli(argv.toList(), PrintStream(bytes, true, Charsets.UTF_8))
        return code to CLI_JSON.parseToJsonElement(bytes.toString(Charsets.UTF_8).trim().lines().last()).jsonObject
    }

    @Test
    fun `knowledge list and add go to the running app's knowledge routes`() {
        val posted = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/status") { it.sendResponseHeaders(200, -1); it.close() }
        server.createContext("/v1/knowledge/entities") { ex ->
            val body = if (ex.requestMethod == "POST") {
                ex.requestBody.readBytes().toString(Charsets.UTF_8).also { posted += it }
            } else {
                val kind = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("kind=").substringBefore('&'), "UTF-8")
                val updated = listOf("concept", "rationale", "annotation", "pr").indexOf(kind)
                """{"results":[{"id":$updated,"kind":"$kind","name":"$kind","summary":"s","origin":"local","updatedAt":$updated}]}"""
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val endpoint = "http://127.0.0.1:${server.address.port}"
        try {
            val (code, list) = run("knowledge", "list", "--limit", "2", "--remote", "--endpoint", endpoint, "--json")
            assertEquals(0, code)
            // One request per curated kind, newest first, cut to the limit.
            assertEquals(listOf("pr", "annotation"), list["payload"]!!.jsonObject["entries"]!!.jsonArray.map {
                it.jsonObject["name"]!!.jsonPrimitive.content
            })

            val (addCode, _) = run("knowledge", "add", "--title", "Build", "use", "mvn", "--yes", "--remote", "--endpoint", endpoint, "--json")
            assertEquals(0, addCode)
            val sent = CLI_JSON.parseToJsonElement(posted.single()).jsonObject
            assertEquals("Build", sent["name"]!!.jsonPrimitive.content)
            assertEquals("use mvn", sent["summary"]!!.jsonPrimitive.content)
        } finally {
            server.stop(0)
        }
    }
}
