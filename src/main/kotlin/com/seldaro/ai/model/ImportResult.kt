package com.seldaro.ai.model

/**
 * Result of imports extraction.
 */
data class ImportResult(
    /** Import name */
    val name: String,
    /** Import kind */
    val kind: String?,
    /** Resolved file path (null if not resolved) */
    val resolvedPath: String?
)
