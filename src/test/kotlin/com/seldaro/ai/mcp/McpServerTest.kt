/*
 * Tests this program's own MCP surface from several sides. `HttpMcpServer` is reached over SSE
 * with bearer credentials for tools, prompts and resources. The dispatcher's tool schemas are
 * checked against the arguments each tool accepts. Other tests cover `web_search` from the full
 * Koin graph, the sub-agent `task` tool against a fake AI vendor, probe and auth status codes, the
 * per-address rate limit and a read-only client policy. `setUp` builds a temp home, a database
 * holding one hand-inserted Kotlin file plus an indexed sample repo, a local search host, a seeded
 * context store, and the dispatcher, resources, prompts and catalog wired together. The search
 * host is stopped after each test.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.agent.DispatcherToolSource
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolProviderRegistry
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.makeSampleRepo
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.web.DefaultWebSearchService
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.standin.LocalSearchHost
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.DesktopClaudeProvider
import com.seldaro.ai.ai.DesktopOpenAIProvider
import com.seldaro.ai.di.appModules
import com.seldaro.ai.stubs.AiVendorStandIn
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.koin.dsl.koinApplication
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
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class McpServerTest {
    @TempDir
    lateinit var home: File

    private lateinit var tools: ToolDispatcherImpl
    private lateinit var sample: File
    private lateinit var search: LocalSearchHost
    /**
     * Shared by the credential store and the HTTP server, so secrets issued in a test are the ones
     * the server checks.
     */
    private val storage = MapCredentials()
    /**
     * Expiry is judged against the wall clock.
     */
    private val credentials = McpClientCredentialStore(storage, { System.currentTimeMillis() })
    private lateinit var mcp: SeldaroMcpServer
    private lateinit var catalog: ContextProviderRegistry
    private lateinit var resources: McpResourceProvider
    private lateinit var prompts: PromptRegistry
    private lateinit var repo: AppDataRepositoryImpl

    @BeforeEach
    fun setUp() {
        System.setProperty("seldaro.home", home.absolutePath)
        val driver = DatabaseDriverFactory().createDriver()
        // The driver is registered globally before the repository is built on it.
        SqlDriverRegistry.setDriver(driver)
        // Creates the sample repo under the temp home; later tests reach `src/Shape.kt` and
        // `src/Main.kt` inside it.
        sample = makeSampleRepo(home)
        File(home, "pages").mkdirs()
        // The one page the search host serves; `web_search` for "ktor client" is expected to
        // return its `/page/ktor.html` path.
        File(home, "pages/ktor.html").writeText("<html><title>Ktor clients</title><body>Ktor HTTP client guide</body></html>")
        search = LocalSearchHost(File(home, "pages")).start()
        // Reports itself unsupported and returns exit code 1 for any command. Resources and
        // prompts are given this runner so they never start a process.
        val noProcesses = object : ProcessRunner {
            override val isSupported = false
            override suspend fun execute(argv: List<String>, workingDir: String?, timeoutMs: Long, maxOutputBytes: Long) = ProcessResult(1, "", "")
        }
        val store = ContextStoreRegistry()
        // Seeded into the local store so the session resource has a known decision to return.
        store.storeFor(ContextStoreKey.Local).storeContext("project", "decision", "decided: keep the SSE transport")
        repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
        // The repository calls suspend, so setup runs them under `runBlocking`.
        runBlocking {
            val dir = repo.insertDirectory("/src/shop", "shop")
            // `Cart.kt` is inserted by hand with one symbol and chunk, so `checkoutTotal` resolves
            // for `get_chunk` and the `code-review` prompt.
            val file = repo.insertFile(dir, "Cart.kt", "/src/shop/Cart.kt", "fun checkoutTotal(items: List<Int>) = items.sum()", "kotlin", 48, 0, 0, "h")
            val symbol = repo.insertSymbol(file, "checkoutTotal", "function", 1, "fun checkoutTotal(items: List<Int>)", 1, null)
            repo.insertChunk(file, symbol, "function", "checkoutTotal", 1, 1, "fun checkoutTotal(items: List<Int>) = items.sum()", null)
            val id = repo.insertDirectory(sample.absolutePath, sample.name)
            // The sample repo is indexed for real, with an empty progress callback.
            FileIndexer(repo, DesktopFileSystem()).indexDirectory(repo.fetchDirectoryById(id)!!) {}
        }
        // One HTTP client is shared by the search backend and the page fetcher.
        val web = HttpClient(Java)
        // The catalog is built as toolCatalogModule builds it; the governing registry reads each tool's descriptor from it.
        var toolCatalog: ToolCatalog? = null
        // The dispatcher and the catalog need each other, so the dispatcher reads the catalog
        // lazily through a lambda. The variable is only assigned on the next statement.
        tools = ToolDispatcherImpl(
            repository = repo,
            gitAnalyzer = GitAnalyzer(DesktopProcessRunner()),
            processRunner = DesktopProcessRunner(),
            fileSystem = DesktopFileSystem(),
            handoffRegistry = HandoffRegistry(),
            webService = DefaultWebSearchService(DuckDuckGoSearch(web, "http://127.0.0.1:${search.port}"), PageFetcher(web)),
            contextStores = store,
            catalogProvider = { toolCatalog },
        )
        toolCatalog = ToolProviderRegistry(listOf(DispatcherToolSource(tools)))
        resources = McpResourceProviderImpl(repo, noProcesses, store)
        prompts = PromptRegistryImpl(ContextPackService(repo, noProcesses))
        catalog = ContextProviderRegistry(listOf(BuiltinContextSource(resources, prompts)))
        // Kept for the read-only test, which builds a policy-limited session from it.
        mcp = SeldaroMcpServer(tools, resources, prompts, catalog)
    }

    @AfterEach
    fun stopSearch() = search.stop()

    /**
     * Port 0 lets the server pick a free port, which tests read from `resolvedPort`.
     */
    private fun server() = HttpMcpServer(tools, prompts, resources, catalog, McpMetricsImpl(), storage, credentials, port = 0)

    /**
     * Connects an MCP client over SSE, sending the bearer in the `Authorization` header of its
     * requests.
     */
    private suspend fun connect(url: String, bearer: String): Client {
        val http = HttpClient(Java) { install(SSE) }
        return Client(Implementation("test-client", "1.0")).apply {
            connect(http.mcpSseTransport(url) { header("Authorization", "Bearer $bearer") })
        }
    }

    @Test
    fun `a client with a credential lists and calls tools, gets a prompt and reads resources over HTTP`() = runBlocking {
        // The credential is issued before the server starts, in the storage the server reads.
        val secret = credentials.issue("cursor").secret
        val server = server().apply { start() }
        try {
            // `errorMessage` is the failure text if the server could not start.
            assertTrue(server.isRunning, server.errorMessage)
            val client = connect("http://127.0.0.1:${server.resolvedPort}/", secret)
            val listed = client.listTools(ListToolsRequest()).tools.map { it.name }
            // The listed count pins the whole tool surface, so adding or removing a tool changes
            // this number.
            assertEquals(45, listed.size, listed.toString())
            // Joins a tool's text content and fails the test if the result is flagged as an error.
            suspend fun call(name: String, vararg args: Pair<String, Any?>): String {
                val out = client.callTool(name, mapOf(*args))
                val text = out?.content?.joinToString("\n") { (it as TextContent).text.orEmpty() }.orEmpty()
                assertTrue(out?.isError != true, "$name: $text")
                return text
            }
            // One call a tool group: search/index, analysis, git, context, edits, handoff, web, deep context.
            assertTrue("Shape.kt" in call("search_symbols", "query" to "square"))
            assertTrue("Circle" in call("get_file_structure", "path" to "src/Shape.kt"))
            call("store_context", "scope" to "PROJECT", "category" to "DECISION", "content" to "circles use radius, not diameter")
            assertTrue("radius" in call("search_context", "query" to "radius"))
            // The MCP surfaces' ceiling holds no privileged capability: git (PROCESS_EXEC), edits (PATH_WRITE), handoff (SECRET_READ).
            val written = File(sample, "src/Note.kt")
            // Each privileged tool answers with a text saying it is not granted, rather than a
            // thrown error.
            for ((name, args) in listOf("git_history" to mapOf("file" to "src/Main.kt", "directory" to "sample"),
                "write_file" to mapOf("path" to written.absolutePath, "content" to "// note\n"),
                "handoff_mint" to mapOf("model" to "m", "summary" to "half done"))) {
                val text = (client.callTool(name, args)?.content?.single() as TextContent).text.orEmpty()
                assertTrue("is not granted" in text, "$name: $text")
            }
            // The refused `write_file` created nothing.
            assertFalse(written.exists())
            assertTrue("/page/ktor.html" in call("web_search", "query" to "ktor client"))
            assertTrue("x * x" in call("seldaro_context", "query" to "square area", "directory" to "sample"))

            val promptNames = client.listPrompts(ListPromptsRequest()).prompts.map { it.name }
            // The prompt count pins the prompt surface, as the tool count does.
            assertEquals(20, promptNames.size, promptNames.toString())
            // The prompt arrives grounded in the index: the symbol's code from the context pack.
            val prompt = client.getPrompt(GetPromptRequest(GetPromptRequestParams("code-review", mapOf("symbol" to "checkoutTotal"))))
            val grounding = (prompt.messages.first().content as TextContent).text
            assertTrue("items.sum()" in grounding && "Cart.kt" in grounding, grounding)

            val uris = client.listResources(ListResourcesRequest()).resources.map { it.uri }
            // The session resource is listed under its bare URI.
            assertTrue(McpResourceProviderImpl.SESSION_URI in uris, uris.toString())
            val session = client.readResource(ReadResourceRequest(ReadResourceRequestParams(McpResourceProviderImpl.SESSION_URI)))
            assertTrue("keep the SSE transport" in (session.contents.single() as TextResourceContents).text)
            val templates = client.listResourceTemplates(ListResourceTemplatesRequest()).resourceTemplates.map { it.uriTemplate }
            assertTrue("seldaro://file/{path}" in templates, templates.toString())
            val shape = File(sample, "src/Shape.kt")
            // The file template is filled with the absolute path, and the exact file content is
            // expected back.
            val read = client.readResource(ReadResourceRequest(ReadResourceRequestParams("seldaro://file/${shape.absolutePath}")))
            assertEquals(shape.readText(), (read.contents.single() as TextResourceContents).text)
            // The client is closed before the server stops.
            client.close()
        } finally {
            server.stop()
        }
    }

    @Test
    fun `every tool takes the arguments its listed schema names`() = runBlocking {
        val shape = File(sample, "src/Shape.kt").absolutePath
        // For every listed tool, arguments are built for its required parameters by schema type.
        // Strings get the `Shape.kt` path for `path` and `file` and `checkoutTotal` otherwise.
        // Arrays get one `checkoutTotal` element, objects a one-step `steps` list, and any other
        // type `5`. For example, a tool requiring string `file` is called with the absolute
        // `Shape.kt` path.
        for (tool in tools.listTools()) {
            // Every tool is expected to declare a `properties` object, or `!!` fails the test.
            val properties = tool.inputSchema["properties"]!!.jsonObject
            val args = buildJsonObject {
                for (name in tool.inputSchema["required"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }) {
                    when (properties[name]!!.jsonObject["type"]!!.jsonPrimitive.content) {
                        "string" -> put(name, if (name in setOf("path", "file")) shape else "checkoutTotal")
                        "array" -> putJsonArray(name) { add("checkoutTotal") }
                        "object" -> put(name, buildJsonObject { putJsonArray("steps") { add(buildJsonObject { put("id", "a"); put("task", "look") }) } })
                        else -> put(name, 5)
                    }
                }
            }
            // Called on the dispatcher directly, with no HTTP server in between.
            val text = tools.dispatchTool(tool.name, args).content.joinToString("\n") { it.text }
            // Any mention of `required` in the reply is taken as the tool rejecting its arguments.
            assertFalse("required" in text, "${tool.name}: $text")
        }
        // Checks the hand-inserted chunk is found by symbol name.
        val chunk = tools.dispatchTool("get_chunk", buildJsonObject { put("symbol", "checkoutTotal") }).content.single().text
        assertTrue("items.sum()" in chunk, chunk)
    }

    @Test
    fun `the app graph's dispatcher answers web_search from the search host`() = runBlocking {
        // Points the search backend in the app graph at the local host; cleared in `finally`.
        System.setProperty(DuckDuckGoSearch.SEARCH_URL_PROPERTY, "http://127.0.0.1:${search.port}")
        // Builds the full application module graph, closed in `finally`.
        val koin = koinApplication { modules(appModules()) }.koin
        try {
            val found = koin.get<ToolDispatcher>().callTool("web_search", buildJsonObject { put("query", "ktor client") })
            assertTrue("/page/ktor.html" in found.content.single().text, found.toString())
        } finally {
            koin.close()
            System.clearProperty(DuckDuckGoSearch.SEARCH_URL_PROPERTY)
        }
    }

    @Test
    fun `a sub-agent answers with the picked provider's reply and runs the tool call it asks for`() = runBlocking {
        AiVendorStandIn.start().use { vendor ->
            val keys = MapCredentials("openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:${vendor.port}/v1")
            val providers = AIProviderManager(listOf(DesktopClaudeProvider(keys), DesktopOpenAIProvider(keys)))
            // `true` means the switch to the `openai` provider took effect.
            assertTrue(providers.switchProvider("openai"))
            val metrics = McpMetricsImpl()
            // The sub-agent runner resolves the full dispatcher lazily through `{ tools }` and
            // records its tool calls in `metrics`.
            val task = ToolDispatcherImpl(repository = repo, subAgentRunner = SubAgentRunner(providers, { tools }, repo, metricsProvider = { metrics }))
            // Each task allows at most one tool call.
            suspend fun task(prompt: String) = task.dispatchTool("task", buildJsonObject { put("prompt", prompt); put("max_tool_calls", 1) }).content.single().text
            val answer = task("hello from the parent")
            // The vendor's reply is expected to begin with the prompt it was sent.
            assertTrue(answer.startsWith("hello from the parent"), answer)
            // The test expects the vendor's reply to this prompt to ask for `get_chunk`, which the
            // runner then executes.
            task("""call get_chunk {"symbol":"checkoutTotal"}""")
            // The recorded `get_chunk` call must have succeeded.
            val call = metrics.recentCallsFlow.value.first { it.toolName == "get_chunk" }
            assertTrue(call.success, call.toString())
        }
    }

    @Test
    fun `probes answer without a bearer, while a bad, missing or expired bearer is refused`() = runBlocking {
        val server = server().apply { start() }
        val http = HttpClient(Java)
        try {
            val base = "http://127.0.0.1:${server.resolvedPort}"
            // Before any credential exists, gated endpoints answer 503 rather than 401.
            assertEquals(503, http.get("$base/metrics").status.value, "no credential provisioned yet")
            credentials.issue("cursor")
            // A zero-day lifetime makes this secret expired at once.
            val expired = credentials.issue("zed", ttlDays = 0).secret
            // Health and version answer without any bearer.
            assertTrue(""""status":"ok"""" in http.get("$base/health").bodyAsText())
            assertEquals(200, http.get("$base/v1/version").status.value)
            // A missing, wrong or expired bearer each gets 401.
            assertEquals(401, http.get("$base/metrics").status.value)
            assertEquals(401, http.get("$base/metrics") { header("Authorization", "Bearer wrong") }.status.value)
            assertEquals(401, http.get("$base/metrics") { header("Authorization", "Bearer $expired") }.status.value)
            // A freshly issued secret for `cursor` is accepted.
            val good = credentials.issue("cursor").secret
            assertEquals(200, http.get("$base/metrics") { header("Authorization", "Bearer $good") }.status.value)
        } finally {
            http.close()
            server.stop()
        }
    }

    @Test
    fun `one address gets 120 gated requests a minute, then 429, while the probes stay open`() = runBlocking {
        val good = credentials.issue("cursor").secret
        val server = server().apply { start() }
        val http = HttpClient(Java)
        try {
            val base = "http://127.0.0.1:${server.resolvedPort}"
            // 121 gated requests from one address: the first 120 get 200 and the 121st gets 429.
            val codes = (1..121).map { http.get("$base/metrics") { header("Authorization", "Bearer $good") }.status.value }
            assertEquals(List(120) { 200 } + 429, codes)
            // Health still answers after the limit is reached.
            assertEquals(200, http.get("$base/health").status.value)
        } finally {
            http.close()
            server.stop()
        }
    }

    @Test
    fun `a read-only client sees only its allowed tools and a write never reaches the dispatcher`() = runBlocking {
        // Only `search_symbols` is allowed for client `reviewer`.
        val policy = ReadOnlyMcpClientPolicy("reviewer", allowed = setOf("search_symbols"))
        // A separate host mounts an MCP session built for this policy, with no authentication
        // plugin installed.
        val host = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(io.ktor.server.sse.SSE)
            routing { mcp { mcp.build(policy, "reviewer", null) } }
        }.start(wait = false)
        try {
            // The bearer value is arbitrary, since this host checks none.
            val client = connect("http://127.0.0.1:${host.engine.resolvedConnectors().first().port}/", "-")
            assertEquals(listOf("search_symbols"), client.listTools(ListToolsRequest()).tools.map { it.name })
            val target = File(sample, "src/Evil.kt")
            // A refusal may arrive as a thrown error or as an error result; either passes.
            val refused = runCatching { client.callTool("write_file", mapOf("path" to target.absolutePath, "content" to "x")) }
            assertTrue(refused.isFailure || refused.getOrNull()?.isError == true, refused.toString())
            // The refused write created no file.
            assertFalse(target.exists())
            client.close()
        } finally {
            host.stop(100, 500)
        }
    }
}
