package com.seldaro.ai.model

import kotlin.time.Instant

/** Summary of an indexed directory. */
data class DirectoryOverview(
    val name: String,
    val path: String,
    val fileCount: Int,
    val languageCounts: Map<String, Int>,
    val symbolCount: Int,
    val lastIndexed: Instant?
)
