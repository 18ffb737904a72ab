package com.seldaro.ai.mcp

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.mcpSseTransport
import io.modelcontextprotocol.kotlin.sdk.server.mcp
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListPromptsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.TextResourceContents
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class McpServerTest {
    @TempDir
    lateinit var home: File

    /** Two tools, one that writes; it records the calls that reach it. */
    private class Tools : ToolDispatcher {
        val calls = mutableListOf<String>()
        val callers = mutableListOf<String?>()
        private val schema = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") { putJsonObject("text") { put("type", "string") } }
        }
        override fun listTools() = listOf(
            McpTool("echo", "Echoes text", schema),
            McpTool("write_file", "Writes a file", schema, ToolClassification.Destructive),
        )
        override suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult {
            calls += name
            callers += currentPrincipal()?.tokenId
            return ToolCallResult(listOf(ToolContent(text = "$name: ${arguments?.stringOrNull("text")}")))
        }
    }

    private val tools = Tools()
    private val storage = MapCredentials()
    private val credentials = McpClientCredentialStore(storage, { System.currentTimeMillis() })
    private lateinit var mcp: SeldaroMcpServer
    private lateinit var catalog: ContextProviderRegistry
    private lateinit var resources: McpResourceProvider
    private lateinit var prompts: PromptRegistry

    @BeforeEach
    fun setUp() {
        System.setProperty("seldaro.home", home.absolutePath)
        val driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        val noProcesses = object : ProcessRunner {
            override val isSupported = false
            override suspend fun execute(argv: List<String>, workingDir: String?, timeoutMs: Long, maxOutputBytes: Long) = ProcessResult(1, "", "")
        }
        val store = ContextStoreRegistry()
        store.storeFor(ContextStoreKey.Local).storeContext("project", "decision", "decided: keep the SSE transport")
        val repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
        runBlocking {
            val dir = repo.insertDirectory("/src/shop", "shop")
            val file = repo.insertFile(dir, "Cart.kt", "/src/shop/Cart.kt", "fun checkoutTotal(items: List<Int>) = items.sum()", "kotlin", 48, 0, 0, "h")
            val symbol = repo.insertSymbol(file, "checkoutTotal", "function", 1, "fun checkoutTotal(items: List<Int>)", 1, null)
            repo.insertChunk(file, symbol, "function", "checkoutTotal", 1, 1, "fun checkoutTotal(items: List<Int>) = items.sum()", null)
        }
        resources = McpResourceProviderImpl(repo, noProcesses, store)
        prompts = PromptRegistryImpl(ContextPackService(repo, noProcesses))
        catalog = ContextProviderRegistry(listOf(BuiltinContextSource(resources, prompts)))
        mcp = SeldaroMcpServer(tools, resources, prompts, catalog)
    }

    private fun server() = HttpMcpServer(tools, prompts, resources, catalog, McpMetricsImpl(), storage, credentials, port = 0)

    private suspend fun connect(url: String, bearer: String): Client {
        val http = HttpClient(Java) { install(SSE) }
        return Client(Implementation("test-client", "1.0")).apply {
            connect(http.mcpSseTransport(url) { header("Authorization", "Bearer $bearer") })
        }
    }

    @Test
    fun `a client with a credential lists and calls tools, gets a prompt and reads resources over HTTP`() = runBlocking {
        val credential = credentials.issue("cursor")
        val secret = credential.secret
        val server = server().apply { start() }
        try {
            assertTrue(server.isRunning, server.errorMessage)
            val client = connect("http://127.0.0.1:${server.resolvedPort}/", secret)
            assertEquals(listOf("echo", "write_file"), client.listTools(ListToolsRequest()).tools.map { it.name })
            val out = client.callTool("echo", mapOf("text" to "hi"))
            assertEquals("echo: hi", (out?.content?.single() as TextContent).text)
            // The tool runs as the connection's caller.
            assertEquals(listOf(credential.tokenId), tools.callers)

            val promptNames = client.listPrompts(ListPromptsRequest()).prompts.map { it.name }
            assertEquals(20, promptNames.size, promptNames.toString())
            // The prompt arrives grounded in the index: the symbol's code from the context pack.
            val prompt = client.getPrompt(GetPromptRequest(GetPromptRequestParams("code-review", mapOf("symbol" to "checkoutTotal"))))
            val grounding = (prompt.messages.first().content as TextContent).text
            assertTrue("items.sum()" in grounding && "Cart.kt" in grounding, grounding)

            val uris = client.listResources(ListResourcesRequest()).resources.map { it.uri }
            assertTrue(McpResourceProviderImpl.SESSION_URI in uris, uris.toString())
            val session = client.readResource(ReadResourceRequest(ReadResourceRequestParams(McpResourceProviderImpl.SESSION_URI)))
            assertTrue("keep the SSE transport" in (session.contents.single() as TextResourceContents).text)
            val templates = client.listResourceTemplates(ListResourceTemplatesRequest()).resourceTemplates.map { it.uriTemplate }
            assertTrue("seldaro://file/{path}" in templates, templates.toString())
            client.close()
        } finally {
            server.stop()
        }
    }

    @Test
    fun `probes answer without a bearer, while a bad, missing or expired bearer is refused`() = runBlocking {
        val server = server().apply { start() }
        val http = HttpClient(Java)
        try {
            val base = "http://127.0.0.1:${server.resolvedPort}"
            assertEquals(503, http.get("$base/metrics").status.value, "no credential provisioned yet")
            credentials.issue("cursor")
            val expired = credentials.issue("zed", ttlDays = 0).secret
            assertTrue(""""status":"ok"""" in http.get("$base/health").bodyAsText())
            assertEquals(200, http.get("$base/v1/version").status.value)
            assertEquals(401, http.get("$base/metrics").status.value)
            assertEquals(401, http.get("$base/metrics") { header("Authorization", "Bearer wrong") }.status.value)
            assertEquals(401, http.get("$base/metrics") { header("Authorization", "Bearer $expired") }.status.value)
            val good = credentials.issue("cursor").secret
            assertEquals(200, http.get("$base/metrics") { header("Authorization", "Bearer $good") }.status.value)
        } finally {
            http.close()
            server.stop()
        }
    }

    @Test
    fun `a read-only client sees only its allowed tools and a write never reaches the dispatcher`() = runBlocking {
        val policy = ReadOnlyMcpClientPolicy("reviewer", allowed = setOf("echo"))
        val host = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(io.ktor.server.sse.SSE)
            routing { mcp { mcp.build(policy, "reviewer", null) } }
        }.start(wait = false)
        try {
            val client = connect("http://127.0.0.1:${host.engine.resolvedConnectors().first().port}/", "-")
            assertEquals(listOf("echo"), client.listTools(ListToolsRequest()).tools.map { it.name })
            val refused = runCatching { client.callTool("write_file", mapOf("text" to "x")) }
            assertTrue(refused.isFailure || refused.getOrNull()?.isError == true, refused.toString())
            assertFalse("write_file" in tools.calls)
            client.close()
        } finally {
            host.stop(100, 500)
        }
    }
}
