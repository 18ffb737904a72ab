/*
 * Checks that, with a ConversationRetriever and an active conversation set, AgentLoop puts text
 * from that conversation's stored messages into a system message it sends to the provider. The
 * test seeds a file database with one conversation of two messages and captures what a fake
 * provider receives. It then searches the joined system-message text for a phrase from the stored
 * user turn.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.ai.ValidationResult
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Conversation recall: older turns of the active conversation reach the model beside the new message. */
class AgentRecallTest {
    @TempDir lateinit var home: File

    @Test
    fun `a turn is sent with the recalled earlier turns`() = runBlocking {
        // Set before createDriver so the database is created under the temporary home.
        System.setProperty("seldaro.home", home.absolutePath)
        val driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        val repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
        repo.upsertConversation("c1", "Deploys", 1, 1, 0, "biz", "ws")
        // No embedding providers are registered, so recall must match without embeddings; the new
        // query shares "deploy key" with this stored turn.
        repo.insertConversationMessage("m1", "c1", 0, "t1", "USER", "the staging deploy key rotates every friday", null, null, 1)
        repo.insertConversationMessage("m2", "c1", 1, "t1", "ASSISTANT", "noted, rotation on friday", null, null, 2)

        val seen = mutableListOf<List<ChatMessage>>()
        // Records every message list it is sent and answers with one complete chunk, so the run
        // ends after a single call.
        val provider = object : AIProvider {
            override val name = "capture"; override val identifier = "capture"
            override suspend fun isAvailable() = true
            override suspend fun listModels() = emptyList<AIModel>()
            override suspend fun validateApiKey(apiKey: String) = ValidationResult.Success
            override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> {
                seen += messages
                return flowOf(ChatChunk(text = "ok", isComplete = true, finishReason = "stop"))
            }
        }
        val noTools = object : ToolRegistry {
            override fun toolDefinitions() = emptyList<ToolDefinition>()
            override fun requiresApproval(toolName: String) = false
            override suspend fun execute(name: String, arguments: kotlinx.serialization.json.JsonObject) = ""
        }
        val loop = AgentLoop(noTools).apply {
            this.provider = provider
            setRetriever(ConversationRetriever(repo, EmbeddingProviderRegistry(emptyList())))
            setActiveConversationId("c1")
        }
        // If run returns false, the loop's error is shown as the failure message.
        assertTrue(loop.run("r", "deploy key", "gpt-4o"), loop.error.value)
        // single() requires exactly one chat call; the system messages' text is joined before the
        // search.
        val system = seen.single().filterIsInstance<ChatMessage.System>().joinToString { it.content }
        assertTrue(system.contains("every friday"), system)
        // Closes the driver opened for this test.
        driver.close()
    }
}
