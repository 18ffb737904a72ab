package com.seldaro.ai.training.probe

/**
 * Host memory. `availableBytes` is the primary headroom signal; null means
 * unknown. `source` records where the numbers came from.
 */
data class MemorySnapshot(
    val totalBytes: Long?,
    val availableBytes: Long?,
    val swapFreeBytes: Long? = null,
    val source: String?,
)
