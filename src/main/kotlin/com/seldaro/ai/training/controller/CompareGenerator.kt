package com.seldaro.ai.training.controller

import com.seldaro.ai.training.PromptMessage

/**
 * Text generation used by compare; kept as an interface so the implementation
 * can be injected.
 */
interface CompareGenerator {
    /**
     * Suspending, so generation need not block the caller's thread.
     */
    suspend fun generate(modelId: String, messages: List<PromptMessage>, maxNewTokens: Int): GeneratedText
}
