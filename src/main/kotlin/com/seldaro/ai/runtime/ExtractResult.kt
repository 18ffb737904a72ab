package com.seldaro.ai.runtime

/**
 * Summary of an extraction: counts per entry kind and the entries that were skipped.
 */
data class ExtractResult(
    val files: Int,
    val directories: Int,
    val symlinks: Int,
    val hardlinks: Int,
    val skipped: List<String>,
)
