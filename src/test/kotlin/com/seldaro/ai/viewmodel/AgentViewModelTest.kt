package com.seldaro.ai.viewmodel

import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.PrivacyMode
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.GroqProvider
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.OpenAIProvider
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.engine.NoopLocalModelManager
import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.llama.DesktopLlamaEngine
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.stubs.AiVendorStandIn
import com.seldaro.ai.training.inference.DesktopInferenceRouter
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * The chat's job through [AgentViewModel]: a message goes to the vendor stand-in, the chat is saved and comes back.
 * The tests run on the main dispatcher, as the screens call the view model.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentViewModelTest {
    /**
     * The class is PER_CLASS, so one instance serves every test, and each test works in its own
     * subfolder ("home", "chats", "models") so that their databases don't mix.
     */
    @TempDir lateinit var tmp: File
    /**
     * Starts at construction and gives its port to the URLs in keys, so it must exist before keys
     * is built.
     */
    private val standIn = AiVendorStandIn.start()
    private val http = HttpClient(Java)
    private val keys = object : CredentialStorage {
        val values = mutableMapOf(
            "openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:${standIn.port}/v1",
            "ollama_base_url" to "http://127.0.0.1:${standIn.port}",
        )
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }
    /**
     * Advertises no tools, never asks for approval, and returns an empty string from every
     * execute.
     */
    private val noTools = object : ToolRegistry {
        override fun toolDefinitions() = emptyList<ToolDefinition>()
        override fun requiresApproval(toolName: String) = false
        override suspend fun execute(name: String, arguments: kotlinx.serialization.json.JsonObject) = ""
    }

    @AfterAll
    fun stop() { http.close(); standIn.close() }

    /**
     * Only the OpenAI provider is registered, and a null repo leaves the view model without
     * storage.
     */
    private fun viewModel(repo: AppDataRepositoryImpl?, tools: ToolRegistry = noTools): AgentViewModel {
        val providers = AIProviderManager(listOf(OpenAIProvider(http, keys)))
        return AgentViewModel(AgentLoop(tools), providers, ConversationSummarizer(providers), appDataRepository = repo)
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, which stays inside the 15 s test timeout. If the
     * condition never holds, the error carries one more fresh read.
     */
    private suspend fun <T> eventually(read: suspend () -> T, ok: (T) -> Boolean): T {
        repeat(200) { read().let { if (ok(it)) return it }; delay(50) }
        error("never: ${read()}")
    }

    @Test
    fun `a sent message is answered, saved and restored on the next start`() = runBlocking(Dispatchers.Main) {
        val (driver, repo) = openRepository(File(tmp, "home"))
        val vm = viewModel(repo)
        withTimeout(15_000) {
            // Waits until the view model has opened or created a chat on its own.
            val chat = vm.activeSessionId.first { it != null }!!
            vm.selectModel("gpt-4o")
            vm.sendMessage("hello from the test")
            // Also stops on an agent error, so a failed call shows up in the next assertion
            // instead of as a timeout.
            val answer = eventually({ vm.messages.value }) { msgs -> msgs.any { it.role == MessageRole.ASSISTANT } || vm.agentError.value != null }
            assertEquals(null, vm.agentError.value)
            assertEquals("hello from the test", answer.first { it.role == MessageRole.USER }.content)
            assertNotEquals("", answer.first { it.role == MessageRole.ASSISTANT }.content)
            assertEquals("hello from the test", vm.sessions.value.single { it.id == chat }.title)
            // The repository write can lag the in-memory messages, so this polls until both rows
            // exist.
            val saved = eventually({ repo.listConversationMessages(chat) }) { it.size == 2 }
            assertEquals(listOf("USER", "ASSISTANT"), saved.map { it.role })

            // A second view model on the same repository must pick the saved chat as active and
            // load its messages in order.
            val next = viewModel(repo)
            eventually({ next.activeSessionId.value }) { it == chat }
            assertEquals(answer.map { it.content }, next.messages.value.map { it.content })
        }
        driver.close()
    }

    @Test
    fun `chats are created, switched and deleted`() = runBlocking(Dispatchers.Main) {
        val (driver, repo) = openRepository(File(tmp, "chats"))
        val vm = viewModel(repo)
        withTimeout(15_000) {
            val first = vm.activeSessionId.first { it != null }!!
            // newConversation returns the new id and makes it active.
            val second = vm.newConversation("Second")
            assertEquals(second, vm.activeSessionId.value)
            vm.switchToSession(first)
            assertEquals(first, vm.activeSessionId.value)
            // Deleting the active chat makes the one remaining chat active.
            vm.deleteSession(first)
            assertEquals(second, vm.activeSessionId.value)
            assertEquals(listOf(second), vm.sessions.value.map { it.id })
            eventually({ repo.listConversations().map { it.id } }) { it == listOf(second) }
        }
        driver.close()
    }

    @Test
    fun `a reply that spells out a tool call as text brings the tool-incapability notice`() = runBlocking(Dispatchers.Main) {
        // Delegation with by keeps approval and execute from noTools and overrides only the
        // advertised list.
        val readFile = object : ToolRegistry by noTools {
            override fun toolDefinitions() = listOf(ToolDefinition("read_file", "Read a file", kotlinx.serialization.json.buildJsonObject {}))
        }
        val vm = viewModel(null, readFile)
        withTimeout(15_000) {
            vm.selectModel("gpt-4o")
            // The user text is itself tool-call JSON. The test then expects a SYSTEM message that
            // names the tool in quotes.
            vm.sendMessage("""{"name": "read_file", "arguments": {"path": "a.txt"}}""")
            // Flow.first suspends until a SYSTEM message appears, bounded only by the timeout.
            val notice = vm.messages.first { msgs -> msgs.any { it.role == MessageRole.SYSTEM } }
                .first { it.role == MessageRole.SYSTEM }.content
            assertTrue(notice.contains("\"read_file\""), notice)
        }
    }

    @Test
    fun `a send right after a switch from a local to a cloud provider goes out redacted`() = runBlocking(Dispatchers.Main) {
        // Ollama is listed first, so the test starts on it before switching to openai.
        val providers = AIProviderManager(listOf(OllamaProvider(http, keys), OpenAIProvider(http, keys)))
        val vm = AgentViewModel(AgentLoop(noTools), providers, ConversationSummarizer(providers))
        withTimeout(15_000) {
            // SECRETS_ONLY is set before the switch, so the send must be redacted for the new
            // cloud provider.
            vm.setPrivacyMode(PrivacyMode.SECRETS_ONLY)
            // One step of a coroutine on the main thread, as the tool-capability retry switches and sends.
            withContext(Dispatchers.Main.immediate) {
                vm.switchProvider("openai")
                vm.selectModel("gpt-4o")
                vm.sendMessage("my key is sk-abcdefghijklmnopqrstuvwx")
            }
            val answer = vm.messages.first { msgs -> msgs.any { it.role == MessageRole.ASSISTANT } }
            // Exactly one redaction rule, api_key, must have fired for this message.
            assertEquals(listOf("api_key"), vm.lastRedaction.value?.map { it.ruleName })
            assertFalse(answer.last().content.contains("sk-abcdefghijklmnopqrstuvwx"), answer.last().content)
        }
    }

    /**
     * Runs on plain runBlocking rather than Main, since the controller gets its own
     * Default-dispatcher scope.
     */
    @Test
    fun `the controller's first health map tells which providers can answer`() = runBlocking {
        val registry = DesktopLocalModelRegistry(File(tmp, "models"))
        // The local provider gets an empty models folder.
        val local = SeldaroLocalLlmProvider(DesktopLlamaEngine(), NoopLocalModelManager(), registry, DesktopInferenceRouter(registry, DesktopLlamaEngine()))
        val providers = AIProviderManager(listOf(local, OllamaProvider(http, keys), OpenAIProvider(http, keys), GroqProvider(keys, http)))
        // The scope is cancelled as soon as the first non-empty map arrives, so the controller's
        // work doesn't outlive the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val health = withTimeout(15_000) { ModelProviderController(scope, providers, null).providerHealth.first { it.isNotEmpty() } }
        scope.cancel()
        // Only the Ollama and OpenAI base URLs and the OpenAI key are in the credential map. Both
        // of those providers are expected to be true, and seldaro-local and groq false.
        assertEquals(mapOf("seldaro-local" to false, "ollama" to true, "openai" to true, "groq" to false), health)
    }
}
