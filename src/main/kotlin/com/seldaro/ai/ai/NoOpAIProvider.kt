/*
 * Answers every provider query with nothing usable: it is never available, lists no models, and
 * fails key validation as non-transient, so callers need not retry it.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The provider [AIProviderManager] holds when none is registered: never available, lists no
 * models, and its chat fails with [ProviderError.NotAvailable].
 */
object NoOpAIProvider : AIProvider {
    override val name: String = "No provider"
    override val identifier: String = "none"
    override val requiresApiKey: Boolean = false

    override suspend fun isAvailable(): Boolean = false
    override suspend fun listModels(): List<AIModel> = emptyList()
    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        ValidationResult.Failure("No AI provider is configured", isTransient = false)

    /**
     * The throw sits inside the flow builder, so calling chat succeeds and the error appears only
     * when the flow is collected.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
        flow { throw ProviderError.NotAvailable }
}
