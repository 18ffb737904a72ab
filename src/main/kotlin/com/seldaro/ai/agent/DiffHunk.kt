package com.seldaro.ai.agent

/** One parsed hunk: its position in the diff, which ops built it, and the line content from each side. */
data class DiffHunk(
    val index: Int,
    val opIndices: List<Int>,
    val removedLines: List<String>,
    val addedLines: List<String>,
)
