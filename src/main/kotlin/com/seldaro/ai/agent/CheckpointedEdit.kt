/*
 * Serializable record of one file edit: the new content, plus optional prior content, rationale
 * and creation time.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class CheckpointedEdit(
    val id: String,
    val filePath: String,
    val originalContent: String? = null,
    val newContent: String,
    val rationale: String? = null,
    val createdAtMs: Long = 0L,
)
