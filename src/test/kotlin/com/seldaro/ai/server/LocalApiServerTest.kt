/*
 * Runs LocalApiServer end to end over loopback HTTP. withServer builds each test's setup under a
 * temporary seldaro.home: a model file, the engine from startEngineStandIn on a free port and
 * socket path, a database, a credential store, pending edits and, on request, the training
 * controller or the agent's real tools. It then starts the server on port 0 and runs the test
 * block with a Running handle. Requests go through call, which always sends a JSON content type
 * and adds a bearer token when given one, and token mints a fresh token in the server's own
 * McpClientCredentialStore. Teardown runs in finally, so a failed assertion still stops the
 * server, the engine and the controller.
 */
package com.seldaro.ai.server

import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.DesktopOpenAIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.TestHost
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.SettingsTrainingTargetsStore
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.controller.OwnerForwarder
import com.seldaro.ai.training.controller.standInController
import com.seldaro.ai.training.controller.standInSpec
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.remote.DefaultRemoteTrainingClients
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditStagingInterceptor
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.engine.tinyGguf
import com.seldaro.ai.packs.PackRegistryImpl
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import com.seldaro.ai.stubs.AiVendorStandIn
import com.seldaro.standin.engine.startEngineStandIn
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

class LocalApiServerTest {
    @TempDir lateinit var dir: File

    private val http = HttpClient.newHttpClient()

    /**
     * Bundles the server with the stores a test reaches into directly. base reads resolvedPort
     * because the server is started on port 0, so its actual port is known only after start.
     */
    private class Running(val server: LocalApiServer, val store: McpClientCredentialStore, val edits: PendingEditsStore) {
        val base get() = "http://127.0.0.1:${server.resolvedPort}"
    }

    private class Reply(val status: Int, val text: String, val headers: Map<String, List<String>>) {
        /**
         * Parsed on every access and throws if the body is not a JSON object, so it is only read
         * on replies expected to be JSON.
         */
        val json: JsonObject get() = Json.parseToJsonElement(text).jsonObject
    }

    /**
     * Offers no tools, so an agent run on a server built without agentTools has nothing to call.
     */
    private val noTools = object : ToolRegistry {
        override fun toolDefinitions(): List<ToolDefinition> = emptyList()
        override fun requiresApproval(toolName: String) = false
        override suspend fun execute(name: String, arguments: JsonObject) = ""
    }

    /** Starts the engine stand-in with one tiny model and the server in front of it, as the app joins them. */
    private fun withServer(
        training: Boolean = false,
        providers: AIProviderRegistry = AIProviderManager(emptyList()),
        orgPolicy: OrgPolicyManager? = null,
        agentTools: Boolean = false,
        block: Running.() -> Unit,
    ) {
        System.setProperty("seldaro.home", dir.absolutePath)
        File(dir, "models").mkdirs()
        // The model is named by its file, which the model list test expects back as the id tiny.
        File(dir, "models/tiny.gguf").writeBytes(tinyGguf())
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // the engine can bind that port.
        val enginePort = ServerSocket(0).use { it.localPort }
        val engine = startEngineStandIn(arrayOf("--socket-path", "$dir/engine.sock", "--http-port", "$enginePort", "--model-dir", "$dir/models"))
        val driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        val repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
        val credentials = MapCredentials()
        val store = McpClientCredentialStore(credentials, now = { System.currentTimeMillis() })
        val edits = PendingEditsStore()
        // The agent's own tools, staging their writes in the server's pending edits as the app's do.
        val staging = if (agentTools) PendingEditStagingInterceptor(edits) else null
        // When training is on, the controller claims ownership as SERVE before the server exists,
        // waiting for the claim inside runBlocking.
        val controller = if (training) standInController(dir).also { runBlocking { it.claimOwnership(OwnerKind.SERVE, null) } } else null
        val server = LocalApiServer(
            engineClient = EngineClient(socketPath = "$dir/engine.sock", httpPort = enginePort),
            contextBuilder = SmartContextBuilder(repo),
            fimBuilder = FIMPromptBuilder(),
            credentialStorage = credentials,
            agentToolRegistry = if (agentTools) {
                // The temporary directory is passed in extraTrustedDirs, and the agent test writes
                // its file there.
                AgentToolRegistry(DesktopFileSystem(), DesktopProcessRunner(), repo, staging, extraTrustedDirs = listOf(dir.path))
            } else noTools,
            editStagingInterceptor = staging,
            fileSystem = DesktopFileSystem(),
            providerRegistry = providers,
            port = 0,
            pendingEditsStore = edits,
            repository = repo,
            mcpCredentials = store,
            settings = PropertiesSettings(Properties()),
            packRegistry = PackRegistryImpl(),
            orgPolicyManager = orgPolicy,
            trainingController = controller,
            localModelRegistry = if (training) DesktopLocalModelRegistry(File(dir, "models")) else null,
        )
        try {
            // start suspends, so it runs inside runBlocking, and errorMessage becomes the failure
            // message if start returns false.
            assertTrue(runBlocking { server.start() }, server.errorMessage)
            Running(server, store, edits).block()
        } finally {
            // The server is stopped before the engine it calls, and the controller, when there is
            // one, is shut down last.
            server.stop()
            engine.stop(0)
            runBlocking { controller?.shutdown(5_000) }
        }
    }

    private fun Running.call(method: String, path: String, body: String? = null, token: String? = null): Reply {
        // A null body becomes noBody, so bodyless GETs and POSTs such as model load still carry
        // the JSON content type. The token, when present, goes in an Authorization Bearer header.
        val request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return Reply(response.statusCode(), response.body(), response.headers().map())
    }

    /**
     * Issues a new credential labelled test in the server's store on every call and returns its
     * secret.
     */
    private fun Running.token(): String = store.issue("test").secret

    @Test
    fun healthStatusAndModelListComeFromTheEngine() = withServer {
        val token = token()
        assertEquals("ok", call("GET", "/v1/health").json["status"]!!.jsonPrimitive.content)
        assertTrue(call("GET", "/v1/status").json.containsKey("uptime_ms"))
        val models = call("GET", "/v1/models").json["data"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        assertEquals(listOf("tiny"), models)
        assertEquals("ok", call("GET", "/v1/runtime/status", token = token).json["cliServerHealth"]!!.jsonObject["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun completionsAndChatCompletionsRunOnTheLoadedModel() = withServer {
        // The model is loaded before the completion calls and unloaded at the end. The streamed
        // reply must carry chunk objects and end with the data: [DONE] line.
        assertEquals(200, call("POST", "/v1/models/tiny/load").status)
        val completion = call("POST", "/v1/completions", """{"model":"tiny","prompt":"hello local model","max_tokens":2}""")
        assertEquals(200, completion.status, completion.text)
        assertEquals("text_completion", completion.json["object"]!!.jsonPrimitive.content)
        val chat = call("POST", "/v1/chat/completions", """{"model":"tiny","messages":[{"role":"user","content":"hi"}],"max_tokens":3}""")
        assertEquals(200, chat.status, chat.text)
        val message = chat.json["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject
        assertTrue(message["content"]!!.jsonPrimitive.content.isNotBlank())
        val stream = call("POST", "/v1/chat/completions", """{"model":"tiny","stream":true,"messages":[{"role":"user","content":"hi"}],"max_tokens":3}""")
        assertTrue(stream.text.contains("chat.completion.chunk") && stream.text.trimEnd().endsWith("data: [DONE]"), stream.text)
        assertEquals(200, call("POST", "/v1/models/tiny/unload").status)
    }

    @Test
    fun embeddingsComeBackOnePerInput() = withServer {
        val reply = call("POST", "/v1/embeddings", """{"model":"tiny","input":["a b","c"]}""")
        assertEquals(200, reply.status, reply.text)
        assertEquals(2, reply.json["data"]!!.jsonArray.size)
    }

    @Test
    fun configIsReadAndWrittenButHostOnlyKeysAreRefused() = withServer {
        val token = token()
        // embeddings_enabled may be written through the API, while ollama_base_url is refused with
        // 403.
        assertEquals(200, call("POST", "/v1/config", """{"key":"embeddings_enabled","value":"true"}""", token).status)
        assertEquals("true", call("GET", "/v1/config?key=embeddings_enabled", token = token).json["value"]!!.jsonPrimitive.content)
        val refused = call("POST", "/v1/config", """{"key":"ollama_base_url","value":"http://127.0.0.1:1"}""", token)
        assertEquals(403, refused.status)
    }

    @Test
    fun thePostSettingHandlerRefusesHostOnlyKeysToo() = withServer {
        // A separate Ktor CIO server routes only /v1/config to PostSettingHandler, so the refusal
        // is shown to come from the handler itself and not from the main server's routing.
        val app = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(ContentNegotiation) { json() }
            routing { post("/v1/config") { PostSettingHandler(server)(this) } }
        }.start()
        try {
            // resolvedConnectors suspends, and the first connector carries the port chosen for
            // port 0.
            val port = runBlocking { app.engine.resolvedConnectors().first().port }
            val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port/v1/config"))
                .POST(HttpRequest.BodyPublishers.ofString("""{"key":"ollama_base_url","value":"http://127.0.0.1:1"}"""))
                .header("Content-Type", "application/json").header("Authorization", "Bearer ${token()}").build()
            assertEquals(403, http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
            // The refused key must not have reached the server's settings either.
            assertFalse(server.settings!!.hasKey("ollama_base_url"))
        } finally {
            app.stop()
        }
    }

    @Test
    fun contextKnowledgeAndIndexStatusAreServed() = withServer {
        val token = token()
        assertEquals(200, call("POST", "/v1/context", """{"content":"fun main() {}","source":"Main.kt"}""", token).status)
        assertEquals(200, call("POST", "/v1/knowledge/entities", """{"name":"Billing","kind":"module","summary":"invoices"}""", token).status)
        val names = call("GET", "/v1/knowledge/entities", token = token).json["results"]!!.jsonArray
            .map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertEquals(listOf("Billing"), names)
        val search = call("GET", "/v1/knowledge/search?q=Billing", token = token)
        assertTrue(search.text.contains("Billing"), search.text)
        assertEquals(200, call("GET", "/v1/index/status", token = token).status)
    }

    @Test
    fun providersPacksAndEditsAreServed() = withServer {
        val token = token()
        assertEquals(200, call("GET", "/v1/providers", token = token).status)
        val packs = call("GET", "/v1/packs", token = token)
        assertEquals(200, packs.status, packs.text)
        // The edit is staged directly in the store the server reads, then rejected over HTTP,
        // which leaves it in the Reverted state.
        edits.stage(PendingEdit("e1", "A.kt", "a", "b", null, 0))
        assertTrue(call("GET", "/v1/edits", token = token).text.contains("e1"))
        assertEquals(200, call("POST", "/v1/edits/e1/reject", token = token).status)
        assertEquals(PendingEdit.Status.Reverted, edits.edits.value.single().status)
    }

    @Test
    fun aMintedCredentialOpensTheBearerRoutes() = withServer {
        // The credential is minted with only a client_id query and no bearer token, and it then
        // opens a bearer route.
        val minted = call("GET", "/v1/mcp/credential?client_id=cli").json["token"]!!.jsonPrimitive.content
        assertEquals(200, call("GET", "/v1/providers", token = minted).status)
    }

    @Test
    fun trainingAndLocalModelRoutesAnswerForTheController() = withServer(training = true) {
        val token = token()
        val caps = call("GET", "/v1/train/capabilities", token = token)
        assertEquals(200, caps.status, caps.text)
        assertEquals("hf-cpu", caps.json["backends"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content)
        val data = File(dir, "train.jsonl").apply { writeText("{\"messages\":[{\"role\":\"user\",\"content\":\"q\"},{\"role\":\"assistant\",\"content\":\"a\"}]}\n") }
        val added = call("POST", "/v1/train/datasets", """{"path":"${data.path}"}""", token)
        assertEquals(201, added.status, added.text)
        assertEquals(1, call("GET", "/v1/train/datasets", token = token).json["datasets"]!!.jsonArray.size)
        assertEquals(0, call("GET", "/v1/train/jobs", token = token).json["jobs"]!!.jsonArray.size)
        val missing = call("GET", "/v1/train/jobs/job-none", token = token)
        assertEquals("job_not_found", missing.json["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        assertEquals(200, call("GET", "/v1/local-models", token = token).status)
        assertEquals(401, call("GET", "/v1/train/jobs").status)
    }

    /** This server is the second instance; the test is the first, reaching it as a training target. */
    @Test
    fun aRemoteTargetStartsWatchesCancelsAndResumesAJob() = withServer(training = true) {
        // These settings and credentials belong to the calling side. Nothing here puts a token
        // into them, so the final check shows that the target flow stored one under
        // training_target_token_box.
        val settings = PropertiesSettings(Properties())
        val credentials = MapCredentials()
        val target = SettingsTrainingTargetsStore(settings, credentials).upsert(TrainingTarget("box", base))
        val remote = DefaultRemoteTrainingClients(OwnerForwarder.defaultClient(), credentials).forTarget(target)
        runBlocking {
            val started = remote.start(standInSpec(dir, rows = 40), null, "test")
            // Up to 60 seconds are allowed for two training steps, so metrics and logs have
            // content to check.
            withTimeout(60_000) { remote.observe(started.jobId).first { it.summary.stepsDone >= 2 } }
            assertTrue(remote.metrics(started.jobId).points.any { it.kind == "train" })
            assertTrue(remote.logs(started.jobId, 20).contains("step 1/"))
            // A CHECKPOINT cancel must settle as CANCELLED, and resume must keep the same job id.
            // The resumed job is then cancelled with NOW.
            remote.cancel(started.jobId, StopMode.CHECKPOINT, "test")
            val settled = withTimeout(60_000) { remote.observe(started.jobId).first { it.isSettled } }
            assertEquals(JobState.CANCELLED, settled.summary.state)
            assertEquals(started.jobId, remote.resume(started.jobId).jobId)
            remote.cancel(started.jobId, StopMode.NOW, "test")
        }
        assertTrue(settings.getStringOrNull("training_targets_json")!!.contains(base))
        assertTrue(credentials.get("training_target_token_box")!!.isNotBlank())
    }

    @Test
    fun anAgentRunStreamsItsEventsUntilCompletedAndIsListed() = withServer {
        val token = token()
        // A run is accepted with 202, and the reply carries stream_url and task_id.
        val started = call("POST", "/v1/agent/run", """{"prompt":"say hi","model":"tiny"}""", token)
        assertEquals(202, started.status, started.text)
        val streamUrl = started.json["stream_url"]!!.jsonPrimitive.content
        // The stream is read up to its [DONE] marker.
        val request = HttpRequest.newBuilder(URI.create(base + streamUrl)).header("Authorization", "Bearer $token").build()
        // ofLines with takeWhile stops reading at the marker without waiting for the connection to
        // close, and use closes the line stream afterwards.
        val lines = http.send(request, HttpResponse.BodyHandlers.ofLines()).body().use { body ->
            body.iterator().asSequence().takeWhile { it != "data: [DONE]" }.toList()
        }
        assertTrue(lines.any { it.contains("\"type\":\"completed\"") }, lines.toString())
        val taskId = started.json["task_id"]!!.jsonPrimitive.content
        // The first DELETE removes the run's stream, so a second one for the same task answers
        // 404.
        assertEquals(200, call("DELETE", "/v1/agent/stream/$taskId", token = token).status)
        assertEquals(404, call("DELETE", "/v1/agent/stream/$taskId", token = token).status)
    }

    @Test
    fun anAgentRunStreamEndsAfterItsDoneMarker() = withServer {
        val token = token()
        val started = call("POST", "/v1/agent/run", """{"prompt":"say hi","model":"tiny"}""", token)
        val request = HttpRequest.newBuilder(URI.create(base + started.json["stream_url"]!!.jsonPrimitive.content))
            .header("Authorization", "Bearer $token").build()
        // ofString reads until the response ends, so this passes only if the server closes the
        // stream after its marker. The get bounds the wait at 30 seconds.
        val text = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(30, TimeUnit.SECONDS).body()
        assertTrue(text.trimEnd().endsWith("data: [DONE]"), text)
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a run waiting on an approval never ends its stream
    fun anAgentRunStagesItsWritesForTheEditsRoutesAndRefusesOtherGatedTools() = AiVendorStandIn.start().use { vendor ->
        val credentials = MapCredentials("openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:${vendor.port}/v1")
        withServer(providers = AIProviderManager(listOf(DesktopOpenAIProvider(credentials))), agentTools = true) {
            val token = token()
            // Starts a run with the prompt, reads its stream up to the marker and fails unless the
            // run reports completed. Json.encodeToString escapes the quotes and the path inside
            // the prompt.
            fun runToEnd(prompt: String): String {
                val started = call("POST", "/v1/agent/run", Json.encodeToString(mapOf("prompt" to prompt, "model" to "gpt-4o-mini")), token)
                assertEquals(202, started.status, started.text)
                val request = HttpRequest.newBuilder(URI.create(base + started.json["stream_url"]!!.jsonPrimitive.content))
                    .header("Authorization", "Bearer $token").build()
                return http.send(request, HttpResponse.BodyHandlers.ofLines()).body().use { body ->
                    body.iterator().asSequence().takeWhile { it != "data: [DONE]" }.joinToString("\n")
                }.also { assertTrue(it.contains("\"type\":\"completed\""), it) }
            }
            val target = File(dir, "c.txt")
            runToEnd("""call write_file {"path":"${target.path}","content":"x\n"}""")
            // The write was staged rather than done: the file appears only after the staged edit
            // is applied through the edits route.
            assertFalse(target.exists())
            val staged = call("GET", "/v1/edits", token = token).json["edits"]!!.jsonArray.first().jsonObject
            assertEquals(target.path, staged["path"]!!.jsonPrimitive.content)
            assertEquals(200, call("POST", "/v1/edits/${staged["id"]!!.jsonPrimitive.content}/apply", token = token).status)
            assertEquals("x\n", target.readText())

            // run_command is refused with the Plan mode message, and the file it would have
            // created never appears.
            val refused = runToEnd("""call run_command {"command":"touch ${dir.path}/ran"}""")
            assertTrue(refused.contains("Plan mode: 'run_command' was not run"), refused)
            assertFalse(File(dir, "ran").exists())
        }
    }

    @Test
    fun orgPolicyRefusesAnAgentRunOnAKeyedProvider() {
        System.setProperty("seldaro.home", dir.absolutePath)
        // The TestHost answers only the policy path, allowing just ollama and setting
        // localOnlyMode, and any other path gets 404.
        TestHost { _, path, _ ->
            if (path.startsWith("/api/ai/policy")) 200 to """{"status":"ok","payload":{"providerAllowlist":["ollama"],"localOnlyMode":true}}"""
            else 404 to ""
        }.use { host ->
            val providers = AIProviderManager(listOf(DesktopOpenAIProvider(MapCredentials())))
            val org = OrgPolicyManager(lazy { MapCredentials("access_token" to "t") }, lazy { host.client() }, lazy { providers }, lazy { AutoRouter() })
            // The policy is awaited and refreshed before the server starts, so the first agent run
            // already meets it.
            runBlocking { org.settled.await(); org.refresh() }
            withServer(providers = providers, orgPolicy = org) {
                // A run asking for gpt, on the OpenAI provider that the allowlist leaves out, is
                // refused with 403.
                val refused = call("POST", "/v1/agent/run", """{"prompt":"hi","model":"gpt"}""", token())
                assertEquals(403, refused.status, refused.text)
                val policy = call("GET", "/v1/policy", token = token())
                assertTrue(policy.text.contains("\"localOnlyMode\":true"), policy.text)
            }
        }
    }

    @Test
    fun bearerAndHostRules() = withServer {
        // Before any credential exists the bearer route answers 503. After one is issued, a wrong
        // token answers 401 with the seldaro-ai realm challenge.
        assertEquals(503, call("GET", "/v1/providers").status)
        token()
        val refused = call("GET", "/v1/providers", token = "wrong")
        assertEquals(401, refused.status)
        assertEquals("Bearer realm=\"seldaro-ai\"", refused.headers["www-authenticate"]?.single())
        val port = server.resolvedPort!!
        // The request goes over a raw socket because java.net.http does not let a caller set its
        // own Host header. A foreign Host header must get status 421.
        val statusLine = Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("GET /v1/health HTTP/1.1\r\nHost: attacker.example\r\nConnection: close\r\n\r\n".toByteArray())
            socket.getInputStream().bufferedReader().readLine()
        }
        assertTrue(statusLine.contains(" 421"), statusLine)
    }
}
