package com.seldaro.ai.agent

/**
 * Seam that lets an editor intercept file writes and stage edits instead of writing directly.
 */
public interface EditStagingInterceptor {
    /** Whether write interception is currently active. */
    public fun isStagingEnabled(): Boolean

    /** Stage [newContent] for [filePath] instead of writing it directly. */
    public suspend fun stage(
        filePath: String,
        originalContent: String?,
        newContent: String,
        rationale: String?,
    ): String

    /** The staged content of [filePath], or null; the default implementation has none. */
    public suspend fun readStaged(filePath: String): String? = null
}
