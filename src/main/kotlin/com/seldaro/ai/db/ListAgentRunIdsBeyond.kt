/*
 * Pairs a run id with a transcript path that may be null.
 */
package com.seldaro.ai.db

data class ListAgentRunIdsBeyond(
    val id: String,
    val transcriptPath: String?,
)
