/*
 * Pairs an agent run id with its transcript path, which may be null.
 */
package com.seldaro.ai.db

data class AgentRunPruneCandidate(
    val id: String,
    val transcriptPath: String?
)
