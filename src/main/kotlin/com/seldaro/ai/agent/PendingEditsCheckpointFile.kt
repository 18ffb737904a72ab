/*
 * Serializable checkpoint of edits, where absent fields decode as version 1 with no edits.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class PendingEditsCheckpointFile(
    val version: Int = 1,
    val edits: List<CheckpointedEdit> = emptyList(),
)
