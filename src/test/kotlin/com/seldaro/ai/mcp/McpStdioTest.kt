/*
 * Runs the command-line program and the desktop app as separate JVMs and talks MCP to them over
 * stdin and stdout with the SDK's stdio client transport, the way an MCP client's config launches
 * a server. `start` builds the java command from the running JVM's home and classpath, points the
 * program's home at one temporary folder, and runs it inside a second temporary folder that acts
 * as the project. Stderr is discarded, so only protocol bytes reach the client. `cli` runs
 * one-shot commands and returns their stdout; `connect` turns a server process into a connected
 * client. Each test ends the server by closing its stdin.
 */
package com.seldaro.ai.mcp

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An MCP client launching the program over stdio, as a client's config does; `--local` keeps a running app out of it. */
class McpStdioTest {
    /**
     * Passed as -Dseldaro.home, so the index, credentials and settings the program writes stay in
     * a throwaway folder.
     */
    @TempDir
    lateinit var home: File

    /**
     * Working directory of every child process, so files written here are what `index build` picks
     * up.
     */
    @TempDir
    lateinit var project: File

    private fun start(mainClass: String, vararg args: String, env: Map<String, String> = emptyMap()): Process =
        ProcessBuilder(
            listOf(
                File(System.getProperty("java.home"), "bin/java").path, "-Dseldaro.home=${home.path}",
                "-cp", System.getProperty("java.class.path"), mainClass,
            ) + args,
        ).directory(project).redirectError(ProcessBuilder.Redirect.DISCARD).also { it.environment() += env }.start()

    /**
     * readText blocks until the child closes its stdout, so the 60-second wait only bounds the
     * exit after that; check fails the test if the process is still running.
     */
    private fun cli(vararg args: String): String = start("com.seldaro.ai.cli.SeldaroCliMainKt", *args).let { p ->
        p.inputStream.bufferedReader().readText().also { check(p.waitFor(60, TimeUnit.SECONDS)) }
    }

    private fun connect(process: Process): Client = Client(Implementation("test-client", "1.0")).also {
        runBlocking {
            // The child's inputStream is its stdout, which the client reads, and its outputStream
            // is its stdin, which the client writes.
            it.connect(StdioClientTransport(process.inputStream.asSource().buffered(), process.outputStream.asSink().buffered()))
        }
    }

    @Test
    fun `mcp serve --stdio lists the catalogue and answers a search over the indexed folder`() {
        // A distinctive function name means a search hit can only come from this file; the escaped
        // dollar writes a literal $name into the Kotlin source.
        File(project, "Greeter.kt").writeText("fun greetVisitor(name: String) = \"hello \$name\"\n")
        // The index must exist before the server starts, or search_code would have nothing to
        // find.
        cli("index", "build", "--yes", "--local")
        val process = start("com.seldaro.ai.cli.SeldaroCliMainKt", "mcp", "serve", "--stdio", "--local")
        try {
            val client = connect(process)
            runBlocking {
                withTimeout(60_000) {
                    val tools = client.listTools().tools.map { it.name }
                    // 45 is the exact size of the tool catalogue, so adding or removing any tool
                    // breaks this line and the matching check in the second test.
                    assertEquals(45, tools.size)
                    assertTrue("search_code" in tools)
                    val result = client.callTool("search_code", mapOf("query" to "greetVisitor"))!!
                    val text = result.content.filterIsInstance<TextContent>().joinToString { it.text }
                    // isError is nullable, hence the comparison with true; the joined text becomes
                    // the failure message.
                    assertFalse(result.isError == true, text)
                    assertTrue("Greeter.kt" in text, text)
                }
            }
            // End of input on stdin is the only signal the server gets to stop.
            process.outputStream.close()
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the server ends once the client closes its stdin")
        } finally {
            process.destroyForcibly()
        }
    }

    @Test
    fun `the app started with --mcp-stdio and the configured token serves MCP without a window`() {
        // The credential command prints a JSON envelope, and the token sits at payload.token.
        val envelope = Json.parseToJsonElement(cli("mcp", "credential", "--json", "--local"))
        val token = envelope.jsonObject["payload"]!!.jsonObject["token"]!!.jsonPrimitive.content
        // The app's main class gets the token only through the SELDARO_MCP_TOKEN variable, not
        // through an argument.
        val process = start("com.seldaro.ai.MainKt", "--mcp-stdio", env = mapOf("SELDARO_MCP_TOKEN" to token))
        try {
            val client = connect(process)
            runBlocking { withTimeout(60_000) { assertEquals(45, client.listTools().tools.size) } }
            process.outputStream.close()
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the app ends once the client closes its stdin")
        } finally {
            process.destroyForcibly()
        }
    }
}
