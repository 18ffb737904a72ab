package com.seldaro.ai.cli

import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.platform.DesktopCredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.stubs.MakerHostsStandIn
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.api.createClientPlugin
import java.io.InputStream
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import com.seldaro.ai.stubs.AiVendorStandIn
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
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
        server.createContext("/v1/knowledge/search") { ex ->
            val body = """{"results":[{"id":1,"kind":"concept","name":"Build","summary":"use mvn","origin":"local"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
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
            // Stored under the curated kind that `knowledge list` reads back.
            assertEquals("concept", sent["kind"]!!.jsonPrimitive.content)

            val (searchCode, found) = run("knowledge", "search", "mvn", "--remote", "--endpoint", endpoint, "--json")
            assertEquals(0, searchCode, found.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `train commands reach the app's training routes with the app's credential`() {
        val seen = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/status") { it.sendResponseHeaders(200, -1); it.close() }
        fun answer(path: String, body: String) = server.createContext(path) { ex ->
            seen += ex.requestHeaders.getFirst("Authorization")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        answer("/v1/mcp/credential", """{"token":"t1"}""")
        answer("/v1/train/jobs", """{"jobs":[]}""")
        server.start()
        try {
            val (code, listed) = run("train", "list", "--remote", "--endpoint", "http://127.0.0.1:${server.address.port}", "--json")
            assertEquals(0, code, listed.toString())
            assertEquals("[]", listed["payload"]!!.jsonObject["jobs"].toString())
            assertEquals(listOf(null, "Bearer t1"), seen)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `agent run on the app follows its event stream to the end of the run`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/status") { it.sendResponseHeaders(200, -1); it.close() }
        fun answer(path: String, body: String, status: Int = 200) = server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        answer("/v1/mcp/credential", """{"token":"t1"}""")
        answer("/v1/agent/run", """{"task_id":"agent_1"}""", 202)
        // Frames as the app's stream writes them: the kind in `type`, then [DONE]; the app keeps the stream open.
        server.createContext("/v1/agent/stream/agent_1") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write(
                listOf(
                    """{"task_id":"agent_1","type":"message","role":"user","content":"hi"}""",
                    """{"task_id":"agent_1","type":"message","role":"assistant","content":"hello"}""",
                    """{"task_id":"agent_1","type":"completed"}""",
                    "[DONE]",
                ).joinToString("") { "data: $it\n\n" }.toByteArray(),
            )
            ex.responseBody.flush()
            Thread.sleep(10_000)
            ex.close()
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        try {
            val (code, ran) = run(
                "agent", "run", "--prompt", "hi", "--model", "m", "--remote",
                "--endpoint", "http://127.0.0.1:${server.address.port}", "--json", "--yes",
            )
            assertEquals(0, code, ran.toString())
            assertEquals("completed", ran["payload"]!!.jsonObject["status"]!!.jsonPrimitive.content)
            assertEquals("hello", ran["payload"]!!.jsonObject["content"]!!.jsonPrimitive.content)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `agent run in-process applies the vendor's edit and names its four outputs`() {
        val dir = Files.createTempDirectory("cli-agent").toFile()
        System.setProperty("seldaro.home", File(dir, "home").path)
        AiVendorStandIn.start().use { standIn ->
            try {
                DesktopCredentialStorage().apply {
                    set("openai_api_key", "sk-test")
                    set("openai_base_url", "http://127.0.0.1:${standIn.port}/v1")
                }
                val repo = File(dir, "repo").apply { mkdirs() }
                val target = File(repo, "hello.py")
                val (code, ran) = run(
                    "agent", "run", "--prompt", """call write_file {"path":"${target.path}","content":"print(1)\n"}""",
                    "--repo", repo.path, "--model", "gpt-4o-mini", "--provider", "openai", "--output-dir", File(dir, "out").path,
                    "--auto-approve", "--max-tool-calls", "1", "--local", "--json", "--yes",
                )
                assertEquals(0, code, ran.toString())
                assertEquals("print(1)\n", target.readText())
                assertEquals(
                    listOf("patch.diff", "repair.json", "transcript.json", "verification.json"),
                    ran["payload"]!!.jsonObject["artifacts"]!!.jsonArray.map { it.jsonPrimitive.content },
                )
            } finally {
                System.clearProperty("seldaro.home")
            }
        }
    }

    @Test
    fun `auth login stores the session that the org policy is fetched with from the maker's hosts`(): Unit = runBlocking {
        val dir = Files.createTempDirectory("cli-login").toFile()
        val home = File(dir, "home")
        System.setProperty("seldaro.home", home.path)
        val stdin = System.`in`
        System.setIn(signInCodeTyped(home))
        MakerHostsStandIn(File(dir, "keys")).use { hosts ->
            try {
                val (code, login) = run("auth", "login", "--email", "tess@example.com", "--yes", "--local", "--json")
                assertEquals(0, code, login.toString())
                val userId = login["payload"]!!.jsonObject["userId"]!!.jsonPrimitive.content
                File(home, "sdk/org-policy-$userId.json").writeText("""{"providerAllowlist":["openai"]}""")
                val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                    init(KeyStore.getInstance("PKCS12").apply { hosts.keyStore.inputStream().use { load(it, "changeit".toCharArray()) } })
                }
                val client = HttpClient(Java) {
                    engine { config { sslContext(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }) } }
                    install(createClientPlugin("toStandIn") { onRequest { request, _ -> request.url.host = "127.0.0.1"; request.url.port = hosts.port } })
                }
                val providers = AIProviderManager(emptyList())
                val org = OrgPolicyManager(lazy { DesktopCredentialStorage() }, lazy { client }, lazy { providers }, lazy { AutoRouter() })
                org.refresh()
                assertEquals(listOf("openai"), org.policy.value?.providerAllowlist)
                assertFalse(providers.policyGate.permitsProvider("claude", requiresApiKey = true))
            } finally {
                System.setIn(stdin)
                System.clearProperty("seldaro.home")
            }
        }
    }

    /** The login reads the sign-in code from the console: this types the one the sign-in stand-in keeps. */
    private fun signInCodeTyped(home: File) = object : InputStream() {
        val typed by lazy { (Regex("\"code\":\"(\\d{6})\"").find(File(home, "sdk/sign-in-codes.json").readText())!!.groupValues[1] + "\n").byteInputStream() }
        override fun read() = typed.read()
    }

    @Test
    fun `the name the profile gate gives after auth login is kept by the next command's session restore`() {
        val home = Files.createTempDirectory("cli-name").toFile()
        System.setProperty("seldaro.home", home.path)
        val stdin = System.`in`
        System.setIn(signInCodeTyped(home))
        try {
            assertEquals(0, run("auth", "login", "--email", "pa@example.com", "--yes", "--local", "--json").first)
            val handler = AuthHandler.shared()
            // What the desktop's profile gate does on Continue.
            handler.updateUser((handler.authState.value as AuthState.Authenticated).user.copy(name = "Pat Able"))
            val (code, who) = run("auth", "whoami", "--local", "--json")
            assertEquals(0, code, who.toString())
            assertEquals("Pat Able", who["payload"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        } finally {
            System.setIn(stdin)
            System.clearProperty("seldaro.home")
        }
    }
}
