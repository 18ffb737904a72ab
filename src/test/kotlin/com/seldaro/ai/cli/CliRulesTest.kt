/*
 * Drives runCli in process with arguments that break its rules and checks the exit code and the
 * error code in the last printed JSON line: 64 for usage faults, 5 when the remote app can't be
 * reached or lacks the route.
 */
package com.seldaro.ai.cli

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

class CliRulesTest {
    /**
     * trim drops the final newline, so last() is the last printed line.
     */
    private fun run(vararg argv: String): Pair<Int, String> {
        val bytes = ByteArrayOutputStream()
        val code = runCli(argv.toList(), PrintStream(bytes, true, Charsets.UTF_8))
        return code to bytes.toString(Charsets.UTF_8).trim().lines().last()
    }

    /**
     * The !! fails the test when the line has no error object.
     */
    private fun error(line: String) = CLI_JSON.parseToJsonElement(line).jsonObject["error"]!!.jsonObject

    /**
     * Binds an ephemeral port and closes it at once, so nothing listens there when the CLI
     * connects.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun `undecodable argument and unknown option are refused as usage`() {
        // U+FFFD is the character decoding leaves for bytes it can't read.
        val (code, line) = run("search", "caf\uFFFD", "--json")
        assertEquals(64, code)
        assertEquals("bad_usage", error(line)["code"]!!.jsonPrimitive.content)
        assertEquals(64, run("status", "--frob", "--json").first)
    }

    @Test
    fun `mutating command without --yes is refused before it runs`() {
        val (code, line) = run("edits", "apply-all", "--local", "--json")
        assertEquals(64, code)
        assertEquals("confirmation_required", error(line)["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun `--remote with no app answering exits 5`() {
        val (code, line) = run("agent", "runs", "--remote", "--endpoint", "http://127.0.0.1:${closedPort()}", "--json")
        assertEquals(5, code)
        assertEquals("app_unreachable", error(line)["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun `train run --resume with no spec is not refused as usage`() {
        // Exit 5 here shows the arguments passed the usage checks, which would have given 64.
        val (code, line) = run("train", "run", "--resume", "job-1", "--yes", "--remote", "--endpoint", "http://127.0.0.1:${closedPort()}", "--json")
        assertEquals(5, code)
        assertEquals("app_unreachable", error(line)["code"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a command the app has no route for names the in-process backend`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Sends a 200 with no body (-1). Other paths get the JDK server's 404, so the app looks
        // reachable yet lacks the whoami route.
        server.createContext("/v1/status") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        try {
            val (code, line) = run("auth", "whoami", "--remote", "--endpoint", "http://127.0.0.1:${server.address.port}", "--json")
            assertEquals(5, code)
            assertEquals("remote_unsupported", error(line)["code"]!!.jsonPrimitive.content)
            assertContains(error(line)["hint"]!!.jsonPrimitive.content, "--local")
        } finally {
            server.stop(0)
        }
    }
}
