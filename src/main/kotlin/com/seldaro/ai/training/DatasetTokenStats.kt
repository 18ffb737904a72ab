/*
 * Serializable record of optional token statistics; every field defaults to null or empty.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, fields absent from the input decode to these defaults.
 */
@Serializable
data class DatasetTokenStats(
    val tokenizer: String? = null,
    val p50: Long? = null,
    val p95: Long? = null,
    val max: Long? = null,
    val histogram: List<List<Long>> = emptyList()
)
