/*
 * Defines what each AI backend implements: availability and API key checks, model listing, and a
 * chat that streams ChatChunk values as a Flow.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow

interface AIProvider {
    val name: String
    val identifier: String
    val requiresApiKey: Boolean get() = true
    val requiresSubscription: Boolean get() = false

    suspend fun isAvailable(): Boolean
    suspend fun listModels(): List<AIModel>
    suspend fun validateApiKey(apiKey: String): ValidationResult
    fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition> = emptyList()): Flow<ChatChunk>

    // Rough estimate: about four characters of message content per token
    fun countTokensEstimate(messages: List<ChatMessage>): Int {
        // The total is divided once, so messages of 10 and 3 characters give 13 / 4 = 3, and an
        // empty list gives 0.
        return messages.sumOf {
            when (it) {
                is ChatMessage.User -> it.content.length
                is ChatMessage.Assistant -> it.content.length
                is ChatMessage.System -> it.content.length
                is ChatMessage.Tool -> it.content.length
            }
        } / 4
    }
}
