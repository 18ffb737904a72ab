/*
 * Tests AIProviderManager's fallback and policy rules over DesktopOpenAIProvider and
 * DesktopClaudeProvider, both aimed at one local server from AiVendorStandIn. That server answers
 * "hello stand in" and turns a "call <tool> {json}" message into a tool call. A Failing provider
 * counts how often it is collected, so tests can show when the manager skips it entirely.
 * PER_CLASS lets one instance start the server once and close it in a non-static @AfterAll.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.stubs.AiVendorStandIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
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

/** Provider fallback and the org-policy gate, through AIProviderManager and the SDK-backed desktop providers. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AiManagerJobsTest {
    /**
     * Started once for the whole class and closed in stop.
     */
    private val standIn = AiVendorStandIn.start()

    /**
     * An in-memory CredentialStorage; values stays reachable so a test can read a stored URL back.
     */
    private fun settings(vararg pairs: Pair<String, String>) = object : CredentialStorage {
        val values = mutableMapOf(*pairs)
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }
    /**
     * Both providers' base URLs point at the same local server, so either can answer.
     */
    private val live = settings(
        "openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:${standIn.port}/v1",
        "claude_api_key" to "sk-test", "claude_base_url" to "http://127.0.0.1:${standIn.port}/v1",
    )
    private val hello = listOf(ChatMessage.User("hello stand in"))

    @AfterAll
    fun stop() = standIn.close()

    @Test
    fun `chat falls back to the next provider when the primary is unreachable`() = runBlocking {
        // The primary's base URL points at an address the test treats as unreachable, so its chat
        // fails and the manager moves on.
        val down = settings("openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:1/v1")
        val manager = AIProviderManager(listOf(DesktopOpenAIProvider(down), DesktopClaudeProvider(live)))
        // The joined text shows the second provider answered.
        val chunks = manager.chatWithFallback("claude-haiku-4-5", hello).toList()
        assertEquals("hello stand in", chunks.joinToString("") { it.text })
    }

    @Test
    fun `the SDK providers stream text, then the tool call`() = runBlocking {
        // A minimal JSON schema with a single string property, path.
        val schema = buildJsonObject { put("type", "object"); putJsonObject("properties") { putJsonObject("path") { put("type", "string") } } }
        val ask = listOf(ChatMessage.User("""call read_file {"path":"src/App.kt"}"""))
        for (provider in listOf(DesktopOpenAIProvider(live), DesktopClaudeProvider(live))) {
            // Only chunks with a toolCall are kept; single() requires exactly one even though text
            // streams first.
            val call = provider.chat("m", ask, listOf(ToolDefinition("read_file", "Read a file", schema))).toList()
                .mapNotNull { it.toolCall }.single()
            // provider.identifier serves as the message, naming which provider failed.
            assertEquals("read_file", call.function.name, provider.identifier)
            assertEquals("src/App.kt", call.function.arguments["path"]!!.jsonPrimitive.content)
            // malformed false means the arguments parsed into a JSON object.
            assertFalse(call.malformed)
        }
    }

    @Test
    fun `org policy blocks a provider outside the allowlist and lets the others answer`() = runBlocking {
        val manager = AIProviderManager(listOf(DesktopOpenAIProvider(live), DesktopClaudeProvider(live)))
        manager.applyPolicy(providerAllowlist = listOf("claude"))
        // The current provider is outside the allowlist, so its chat yields one chunk with
        // finishReason policy_blocked.
        val blocked = manager.currentProvider.value.chat("gpt-4o", hello).toList().single()
        assertEquals("policy_blocked", blocked.finishReason)
        assertTrue(blocked.isComplete)
        // switchProvider returns true for a provider the allowlist permits.
        assertTrue(manager.switchProvider("claude"))
        assertEquals("hello stand in", manager.currentProvider.value.chat("claude-haiku-4-5", hello).toList().joinToString("") { it.text })
    }

    /** A provider that fails the way a dead host does, counting its calls. */
    private class Failing(override val identifier: String, override val requiresApiKey: Boolean = true) : AIProvider {
        /**
         * The flow body runs once per collection, so each chat(...).toList() adds one call before
         * throwing NetworkError.
         */
        var calls = 0
        override val name = identifier
        override suspend fun isAvailable() = true
        override suspend fun listModels() = emptyList<AIModel>()
        override suspend fun validateApiKey(apiKey: String) = ValidationResult.Success
        override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
            flow { calls++; throw ProviderError.NetworkError() }
    }

    @Test
    fun `fallback rules - model allowlist, local-only, bad key, open circuit`() = runBlocking {
        val cloud = Failing("groq")
        // The Failing provider is listed first, so every fallback tries it before the Claude
        // provider.
        val manager = AIProviderManager(listOf(cloud, DesktopClaudeProvider(live)))

        // gpt-4o is not in the model allowlist, so the manager answers policy_blocked without
        // asking any provider; calls stays 0.
        manager.applyPolicy(modelAllowlist = listOf("claude-haiku-4-5"))
        assertEquals("policy_blocked", manager.chatWithFallback("gpt-4o", hello).toList().single().finishReason)
        assertEquals(0, cloud.calls)

        manager.applyPolicy(localOnly = true)
        // With localOnly on and no local provider listed, the one chunk is blocked and its text
        // says only local models are allowed.
        val local = manager.chatWithFallback("m", hello).toList().single()
        assertEquals("policy_blocked", local.finishReason)
        assertTrue("local models only" in local.text)
        assertEquals(0, cloud.calls)

        // A refused key ends the fallback with one auth_error chunk.
        manager.applyPolicy()
        // A Claude provider with a refused key comes first; its auth_error ends the chain before
        // the Failing provider is tried.
        val badKey = AIProviderManager(listOf(DesktopClaudeProvider(settings("claude_api_key" to "bad", "claude_base_url" to live.values["claude_base_url"]!!)), cloud))
        assertEquals("auth_error", badKey.chatWithFallback("m", hello).toList().single().finishReason)
        assertEquals(0, cloud.calls)

        // Three failures open the circuit: the fourth chat goes straight to the next provider.
        repeat(3) { manager.chatWithFallback("m", hello).toList() }
        // Each of the three chats collects the Failing provider once, fails, and falls back.
        assertEquals(3, cloud.calls)
        assertEquals("hello stand in", manager.chatWithFallback("m", hello).toList().joinToString("") { it.text })
        // calls is still 3, so the open circuit skipped the Failing provider without collecting
        // it.
        assertEquals(3, cloud.calls)
    }
}
