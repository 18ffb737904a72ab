package com.seldaro.ai.db

/**
 * Pairs each fullPath with its stored content hash, for comparison against current file hashes.
 */
data class ExistingFileHashes (
    val fullPath: String,
    
    /** Stored content hash; may be null. */
    val contentHash: String?
)
