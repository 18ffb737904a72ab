/*
 * Wraps a provider so chat chunks pass through unchanged while each one is checked for a refusal.
 * The first refusal found is stored in the shared watch, and every other member forwards straight
 * to the delegate.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.ai.ValidationResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Wraps one provider so its streamed chunks are inspected for a refusal, which is recorded into [watch].
 * Delegates everything else verbatim.
 */
class RefusalWatchingProvider(
    private val delegate: AIProvider,
    private val watch: ProviderRefusalWatch
) : AIProvider {

    override val name: String get() = delegate.name
    override val identifier: String get() = delegate.identifier
    override val requiresApiKey: Boolean get() = delegate.requiresApiKey
    override val requiresSubscription: Boolean get() = delegate.requiresSubscription

    override suspend fun isAvailable(): Boolean = delegate.isAvailable()

    override suspend fun listModels(): List<AIModel> = delegate.listModels()

    override suspend fun validateApiKey(apiKey: String): ValidationResult = delegate.validateApiKey(apiKey)

    /**
     * The flow is cold: nothing is inspected until a caller collects it, and each collection
     * restarts the delegate stream with a fresh text buffer.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        // Accumulated text so far, so a refusal can be judged against the whole reply.
        val text = StringBuilder()
        delegate.chat(model, messages, tools).collect { chunk ->
            text.append(chunk.content)
            // Runs on every chunk against the whole text so far, and record keeps only the first
            // non-null result, so later chunks never replace an earlier refusal.
            providerRefusal(chunk.finishReason, text.toString())?.let { watch.record(it) }
            emit(chunk)
        }
    }

    override fun countTokensEstimate(messages: List<ChatMessage>): Int = delegate.countTokensEstimate(messages)
}
