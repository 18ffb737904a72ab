/*
 * Describes a dataset check result as a serializable record; several fields map to snake_case JSON
 * keys through SerialName.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but ok has a default, so decoding requires only ok, and the nullable statistics
 * decode as null when missing, which keeps an absent value apart from zero.
 */
@Serializable
data class DatasetReport(
    val ok: Boolean,
    val format: String? = null,
    val rows: Long = 0,
    @SerialName("rows_valid") val rowsValid: Long = 0,
    val issues: List<DatasetIssue> = emptyList(),
    @SerialName("issues_truncated") val issuesTruncated: Boolean = false,
    val tokens: DatasetTokenStats? = null,
    @SerialName("max_seq_len") val maxSeqLen: Int? = null,
    @SerialName("over_max_seq_len") val overMaxSeqLen: Long? = null,
    val duplicates: Long? = null,
    @SerialName("template_present") val templatePresent: Boolean? = null,
    val leakage: Long? = null,
)
