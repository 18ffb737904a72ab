package com.seldaro.ai.training.inference

/**
 * Total function choosing the context size: GGUF `n_ctx_train` →
 * fallback 4096, capped by the user setting and an optional memory cap.
 */
object ContextPolicy {

    const val FALLBACK_CONTEXT = 4096
    const val MIN_CONTEXT = 4096

    /**
     * Context ceiling used when the user has not set a positive context size.
     * Models trained with a shorter context still run at their own
     * [ggufContext].
     */
    const val DEFAULT_MAX_CONTEXT = 32768

    /**
     * @param ggufContext `n_ctx_train`; null/<=0 → [FALLBACK_CONTEXT].
     * @param userSetting the user's context setting; null/<=0 → [DEFAULT_MAX_CONTEXT].
     * @param memoryCap an optional memory-derived cap — raised to
     *   `min(MIN_CONTEXT, model)` at minimum.
     */
    fun choose(ggufContext: Long?, userSetting: Int?, memoryCap: Int?): Int {
        // Values above Int.MAX_VALUE are clamped before toInt, so a huge n_ctx_train cannot wrap
        // to a negative context.
        val model = ggufContext?.takeIf { it > 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
            ?: FALLBACK_CONTEXT
        var chosen = model
        val setting = userSetting?.takeIf { it > 0 } ?: DEFAULT_MAX_CONTEXT
        chosen = minOf(chosen, setting)
        // Example: model 8192, setting unset (32768), cap 1024 gives 4096. Model 2048 with cap 512
        // gives 2048.
        if (memoryCap != null) {
            // The cap lowers the request, but never below MIN_CONTEXT
            // (or the model's own context when that is smaller).
            chosen = minOf(chosen, maxOf(memoryCap, minOf(MIN_CONTEXT, model)))
        }
        return chosen
    }
}
