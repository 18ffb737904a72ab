package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.stubs.AiVendorStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Chat through the Claude, Mistral and Ollama providers, and Ollama's library, against the vendor stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AiProvidersJobsTest {
    private val standIn = AiVendorStandIn.start()
    private val settings = object : CredentialStorage {
        val values = mutableMapOf(
            "claude_api_key" to "sk-ant-test",
            "claude_base_url" to "http://127.0.0.1:${standIn.port}/v1",
            "mistral_api_key" to "sk-mistral",
            "mistral_base_url" to "http://127.0.0.1:${standIn.port}/v1",
            "ollama_base_url" to "http://127.0.0.1:${standIn.port}",
        )
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }
    private val http = HttpClient(Java) { install(HttpTimeout) }
    private val readFile = ToolDefinition("read_file", "Read a file", buildJsonObject { put("type", "object") })

    @AfterAll
    fun stop() { http.close(); standIn.close() }

    /** Each provider echoes text, and returns the asked-for tool call whole, in one toolCall chunk. */
    private fun chatJob(provider: AIProvider, model: String) = runBlocking {
        val echo = provider.chat(model, listOf(ChatMessage.System("be brief"), ChatMessage.User("hello stand in"))).toList()
        assertEquals("hello stand in", echo.joinToString("") { it.text })
        assertTrue(echo.any { it.usage != null })

        val chunks = provider.chat(model, listOf(ChatMessage.User("""call read_file {"path":"a.kt"}""")), listOf(readFile)).toList()
        val call = chunks.mapNotNull { it.toolCall }.single()
        assertEquals("read_file", call.function.name)
        assertEquals("a.kt", call.function.arguments["path"]!!.jsonPrimitive.content)
        assertFalse(call.malformed)
    }

    @Test
    fun `Claude chat speaks the Messages API`() = chatJob(ClaudeProvider(http, settings), "claude-sonnet-4-6")

    @Test
    fun `Mistral chat speaks chat completions`() = chatJob(MistralProvider(settings, http), "mistral-small-latest")

    @Test
    fun `Ollama chat, library and pull`() {
        val ollama = OllamaProvider(http, settings)
        chatJob(ollama, "stand-in:latest")
        runBlocking {
            assertTrue(ollama.isAvailable())
            val progress = mutableListOf<String>()
            assertTrue(ollama.pullModel("qwen2.5-coder:0.5b") { progress += it })
            assertEquals("success", progress.last())
            assertTrue(ollama.listModels().any { it.id == "qwen2.5-coder:0.5b" })
            assertFalse(ollama.pullModel("not a model") {})
        }
    }

    @Test
    fun `a missing key fails the chat and a bad key is refused`() = runBlocking {
        settings.delete("claude_api_key")
        assertThrows(ProviderError.MissingApiKey::class.java) {
            runBlocking { ClaudeProvider(http, settings).chat("claude-sonnet-4-6", listOf(ChatMessage.User("hi"))).toList() }
        }
        settings.set("claude_api_key", "sk-ant-test")
        val refused = ClaudeProvider(http, settings).validateApiKey("bad")
        assertTrue(refused is ValidationResult.Failure && !refused.isTransient)
    }
}
