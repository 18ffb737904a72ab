package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/** One problem found in a dataset. */
@Serializable
data class DatasetIssue(
    /** Line number of the issue, or null when it has none. */
    val line: Long? = null,
    val code: String,
    val severity: String = "error",
    val message: String,
)
