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
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The chat and embedding jobs through the program's own provider classes, against the vendor stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AiStandInJobsTest {
    private val standIn = AiVendorStandIn.start()
    private val settings = object : CredentialStorage {
        val values = mutableMapOf(
            "openai_api_key" to "sk-test",
            "openai_base_url" to "http://127.0.0.1:${standIn.port}/v1",
            "ollama_base_url" to "http://127.0.0.1:${standIn.port}",
        )
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }
    private val http = HttpClient(Java) { install(HttpTimeout) }

    @AfterAll
    fun stop() { http.close(); standIn.close() }

    @Test
    fun `streamed chat echoes text and carries a tool call`() = runBlocking {
        val openAi = OpenAIProvider(http, settings)
        val echo = openAi.chat("gpt-4o", listOf(ChatMessage.User("hello stand in"))).toList()
        assertEquals("hello stand in", echo.joinToString("") { it.text })

        val schema = buildJsonObject { put("type", "object"); putJsonObject("properties") { putJsonObject("path") { put("type", "string") } } }
        val chunks = openAi.chat(
            "gpt-4o",
            listOf(ChatMessage.User("""call read_file {"path":"src/App.kt"}""")),
            listOf(ToolDefinition("read_file", "Read a file", schema)),
        ).toList()
        val call = chunks.mapNotNull { it.toolCall }.single()
        assertEquals("read_file", call.function.name)
        assertEquals("src/App.kt", call.function.arguments["path"]!!.jsonPrimitive.content)
        assertFalse(call.malformed)
    }

    @Test
    fun `key test accepts a valid key and refuses a bad one`() = runBlocking {
        val openAi = OpenAIProvider(http, settings)
        assertEquals(ValidationResult.Success, openAi.validateApiKey("sk-good"))
        val refused = openAi.validateApiKey("wrong")
        assertTrue(refused is ValidationResult.Failure && !refused.isTransient)
    }

    @Test
    fun `embeddings come from the first available provider`() = runBlocking {
        val down = object : EmbeddingProvider {
            override val id = "down"; override val dims = 3; override val model = "none"
            override suspend fun isAvailable() = false
            override suspend fun embed(texts: List<String>) = error("not available")
        }
        val registry = EmbeddingProviderRegistry(listOf(down, OllamaEmbeddingProvider(http, settings)))
        val active = registry.active()!!
        assertEquals("ollama", active.id)
        val vectors = active.embed(listOf("alpha", "beta", "alpha"))
        assertEquals(3, vectors.size)
        assertEquals(active.dims, vectors[0].size)
        assertTrue(vectors[0].contentEquals(vectors[2]))
        assertFalse(vectors[0].contentEquals(vectors[1]))
    }
}
