/*
 * Wraps another AIProvider so that each chat first asks the policy gate whether the call is
 * allowed, passing the delegate's identifier, its API-key requirement and the model. Only chat is
 * gated, and every other member forwards unchanged to the delegate.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

private const val TAG = "PolicyGatedProvider"

/**
 * Decorator that enforces organisation policy rules before delegating
 * to [delegate]. Returns a single error chunk instead of calling the provider
 * when a policy violation is detected.
 */
class PolicyGatedProvider(
    val delegate: AIProvider,
    private val gate: ProviderPolicyGate,
) : AIProvider {

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = flow {
        // The check runs when the returned flow is collected, not when chat is called, so each
        // collection evaluates the policy again.
        val denial = gate.denialReason(
            providerId = delegate.identifier,
            requiresApiKey = delegate.requiresApiKey,
            model = model,
        )
        if (denial != null) {
            Logger.w(TAG, "Blocked chat via ${delegate.identifier} (model=$model) by org policy")
            emit(
                ChatChunk(
                    text = denial,
                    isComplete = true,
                    finishReason = "policy_blocked",
                )
            )
            // Ends the flow after the single denial chunk, so the delegate's chat is never invoked
            // for a blocked request.
            return@flow
        }
        // Allowed requests stream the delegate's chunks unchanged through this flow.
        emitAll(delegate.chat(model, messages, tools))
    }

    // ── Pass-through for all other members ─────────────────────────────────

    override val name: String get() = delegate.name
    /**
     * Forwarding identifier and requiresApiKey means callers see the same values that the gate is
     * given.
     */
    override val identifier: String get() = delegate.identifier
    override val requiresApiKey: Boolean get() = delegate.requiresApiKey
    override val requiresSubscription: Boolean get() = delegate.requiresSubscription

    override suspend fun isAvailable(): Boolean = delegate.isAvailable()

    override suspend fun listModels(): List<AIModel> = delegate.listModels()

    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        delegate.validateApiKey(apiKey)

    override fun countTokensEstimate(messages: List<ChatMessage>): Int =
        delegate.countTokensEstimate(messages)
}
