/*
 * Keeps the first refusal seen during one chat stream so the caller can read it through refusal
 * afterwards.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.agent.ProviderRefusal

/**
 * Per-invocation record of a provider refusal seen while a chat stream was running. It is filled as a side effect
 * of the stream, so callers can inspect it after the stream completes.
 */
class ProviderRefusalWatch {
    /**
     * Volatile, so a write made on the stream's thread is visible to a later reader.
     */
    @Volatile
    var refusal: ProviderRefusal? = null
        private set

    /** Keeps the FIRST refusal; any later candidate is ignored. */
    fun record(candidate: ProviderRefusal) {
        if (refusal == null) refusal = candidate
    }
}
