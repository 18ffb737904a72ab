package com.seldaro.ai.viewmodel

/**
 * Looks up Hugging Face model info for a repo at an optional revision.
 */
interface HubLookup {
    /**
     * Suspends, so it must be called from a coroutine. The revision may be null.
     */
    suspend fun lookup(
        repo: String,
        revision: String?,
    ): HubModelInfo
}
