/*
 * Carries a serializable summary of a validation dataset: train and eval row counts, token length
 * percentiles and maximum, counts of removed or flagged rows, and whether a template is present.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds when keys are absent.
 */
@Serializable
data class ValidationDatasetSummary(
    @SerialName("rows_train") val rowsTrain: Long? = null,
    @SerialName("rows_eval") val rowsEval: Long? = null,
    @SerialName("tokens_p50") val tokensP50: Long? = null,
    @SerialName("tokens_p95") val tokensP95: Long? = null,
    @SerialName("tokens_max") val tokensMax: Long? = null,
    val truncated: Long? = null,
    @SerialName("dropped_overlength") val droppedOverlength: Long? = null,
    @SerialName("duplicates_removed") val duplicatesRemoved: Long? = null,
    val leakage: Long? = null,
    @SerialName("template_present") val templatePresent: Boolean? = null,
)
