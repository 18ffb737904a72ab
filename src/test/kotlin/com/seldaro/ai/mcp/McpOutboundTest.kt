/*
 * Tests the outbound MCP stack, where `manager` connects to external MCP servers described by
 * manifests. `toolSource` re-exposes their tools and `contextSource` their resources, with remote
 * output wrapped in UNTRUSTED markers carrying the nonce. Remote servers are either a local Ktor
 * SSE echo server or this program's own CLI run as a stdio child process. The last test checks
 * that manifests pointing back at this program, by port or by id, are refused before connecting.
 * Each test builds a fresh stack and shuts its manager down.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.mcp.outbound.McpManifestRejection
import com.seldaro.ai.mcp.outbound.McpServerManifest
import com.seldaro.ai.mcp.outbound.McpServerStatus
import com.seldaro.ai.mcp.outbound.McpTransportKind
import com.seldaro.ai.mcp.outbound.McpTransportSpec
import com.seldaro.ai.mcp.outbound.createMcpOutboundStack
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.awaitCancellation
import io.ktor.server.routing.post
import io.ktor.server.sse.sse
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.seldaro.ai.mcp.outbound.McpChildProcessHost
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class McpOutboundTest {

    /**
     * The nonce is fixed so the framing markers can be matched exactly. `selfMcpPorts` lists the
     * ports treated as this program's own server, which is why 19281 is refused later.
     */
    private fun stack() = createMcpOutboundStack(
        nowMs = { System.currentTimeMillis() },
        randomNonce = { "n0nce" },
        selfMcpPorts = setOf(19281, 19280),
    )

    /**
     * An SSE manifest with namespace `echo`; the id defaults to `echo-server`, and `serverStatus`
     * is keyed by it.
     */
    private fun httpManifest(url: String, id: String = "echo-server") = McpServerManifest(
        id = id,
        namespace = "echo",
        displayName = "Echo",
        transport = McpTransportSpec.Http(McpTransportKind.SSE, url),
        enabled = true,
    )

    /**
     * Starts a Ktor CIO server on a free loopback port without blocking. Each SSE connection gets
     * its own MCP session offering one tool, whose text reply is built from the call's arguments.
     */
    private fun echoServer(tool: String, description: String, reply: (JsonObject?) -> String) =
        embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(SSE)
            // Shared by both routes so a POST can find the transport that its SSE connection
            // registered; concurrent because connections are served in parallel.
            val transports = ConcurrentHashMap<String, SseServerTransport>()
            routing {
                // Ktor's own sse/post routes around the SDK's transport: the SDK's `mcp {}` calls a
                // `Route.sse` overload that ktor-server-sse 3.5 no longer has.
                post("/") { transports[call.request.queryParameters["sessionId"]]?.handlePostMessage(call) }
                sse("/") {
                    // The transport announces `/` as its message endpoint, which is the POST route
                    // above.
                    val transport = SseServerTransport("/", this).also { transports[it.sessionId] = it }
                    Server(
                        Implementation("echo", "1.0"),
                        ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(false)), true),
                    ).apply {
                        addTool(name = tool, description = description, inputSchema = ToolSchema(JsonObject(emptyMap()), emptyList())) { req ->
                            CallToolResult(listOf(TextContent(reply(req.arguments))), false, null, null)
                        }
                    }.createSession(transport)
                    // Keeps the SSE handler suspended so the session stays open until the
                    // connection or server ends.
                    awaitCancellation()
                }
            }
        }.start(wait = false)

    @Test
    fun `a configured HTTP server's tool is re-exposed and its output comes back framed as untrusted`() = runBlocking {
        val remote = echoServer("say", "Echoes its text") { args ->
            "echo: ${args?.get("text")?.jsonPrimitive?.content ?: ""}"
        }
        try {
            // Port 0 was requested, so the real port is read from the running connector.
            val port = remote.engine.resolvedConnectors().first().port
            val stack = stack()
            val rejections = stack.manager.connect(httpManifest("http://127.0.0.1:$port/"))
            // An empty rejection list means the manifest was accepted and connected.
            assertEquals(emptyList<McpManifestRejection>(), rejections)
            val tools = stack.toolSource.list()
            assertEquals(1, tools.size)
            val out = tools.single().execute(buildJsonObject { put("text", JsonPrimitive("hi")) })
            assertTrue("echo: hi" in out, out)
            // The whole output sits between the start and end markers carrying `n0nce`.
            assertTrue(out.startsWith("<<<UNTRUSTED n0nce") && out.endsWith("<<<UNTRUSTED-END n0nce>>>"), out)
            stack.manager.shutdown()
        } finally {
            // Stops with a 100 ms grace period and a 500 ms timeout, in `finally` so a failed
            // assertion still frees the port.
            remote.stop(100, 500)
        }
    }

    @Test
    fun `a number in a remote tool's arguments reaches the server as a number`() = runBlocking {
        // The reply echoes the whole argument object so its JSON shows each value's type.
        val remote = echoServer("args", "Echoes its arguments") { args -> "args: $args" }
        try {
            val stack = stack()
            stack.manager.connect(httpManifest("http://127.0.0.1:${remote.engine.resolvedConnectors().first().port}/"))
            val out = stack.toolSource.list().single().execute(buildJsonObject { put("count", JsonPrimitive(3)) })
            // `3` appears unquoted, so it reached the server as a JSON number, not a string.
            assertTrue("""args: {"count":3}""" in out, out)
            stack.manager.shutdown()
        } finally {
            remote.stop(100, 500)
        }
    }

    @Test
    fun `this program's own mcp serve --stdio, configured as a stdio server, has its tools and resources re-exposed`(@TempDir home: File) = runBlocking {
        // Points the child-process host's pid directory into the temp home.
        McpChildProcessHost.pidDirectory = File(home, "pids")
        // The child runs on the test's own JVM and classpath, starting the CLI entry point with
        // `mcp serve --stdio --local` and `seldaro.home` set to the temp home.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val args = listOf("-Dseldaro.home=${home.path}", "-cp", System.getProperty("java.class.path"),
            "com.seldaro.ai.cli.SeldaroCliMainKt", "mcp", "serve", "--stdio", "--local")
        val stack = stack()
        val manifest = McpServerManifest(id = "own-stdio", namespace = "own", displayName = "Own",
            transport = McpTransportSpec.Stdio(java, args, workingDirectory = home.path), enabled = true)
        try {
            assertEquals(emptyList<McpManifestRejection>(), stack.manager.connect(manifest))
            // Re-exposed tool names take the form `mcp__<namespace>__<tool>`.
            val tools = stack.toolSource.list().associateBy { it.name }
            assertTrue("mcp__own__search_code" in tools, tools.keys.toString())
            // The note is stored through the child's tool so it can be read back through the
            // child's session resource.
            tools.getValue("mcp__own__store_context").execute(buildJsonObject {
                put("scope", JsonPrimitive("SESSION")); put("category", JsonPrimitive("NOTE")); put("content", JsonPrimitive("stdio round trip"))
            })
            val session = stack.contextSource.seedResources().single { it.uri == "mcp://own/${McpResourceProviderImpl.SESSION_URI}" }
            val text = session.read()?.text.orEmpty()
            // The note must have round-tripped through the child, and the resource text is framed
            // as untrusted too.
            assertTrue("stdio round trip" in text && text.startsWith("<<<UNTRUSTED n0nce"), text)
        } finally {
            // Runs even when an assertion fails.
            stack.manager.shutdown()
        }
    }

    @Test
    fun `a manifest pointing back at this program's own MCP server is refused without connecting`() = runBlocking {
        val stack = stack()
        // Port 19281 is one of the ports in `selfMcpPorts`.
        val byPort = stack.manager.connect(httpManifest("http://127.0.0.1:19281/"))
        assertTrue(byPort.any { it is McpManifestRejection.SelfConnection }, byPort.toString())
        // Refused by the id `seldaro-ai` alone, although the URL names another host.
        val byName = stack.manager.connect(httpManifest("https://example.invalid/", id = "seldaro-ai"))
        assertTrue(byName.any { it is McpManifestRejection.SelfConnection }, byName.toString())
        // The first refused manifest, `echo-server`, is left in `Failed` status.
        assertEquals(McpServerStatus.Failed, stack.serverStatus.value["echo-server"]?.status)
        // Neither refused manifest contributed any tool.
        assertTrue(stack.toolSource.list().isEmpty())
    }
}
