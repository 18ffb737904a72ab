/*
 * Holds a serializable dataset-compose request and reports its first validation problem as a
 * message.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class ComposeDatasetRequest(
    val concat: List<String> = emptyList(),
    val feedback: FeedbackSource? = null,
    val name: String? = null,
) {
    /**
     * Checks run in order and stop at the first failure; null means valid, and a feedback source
     * alone passes with an empty concat.
     */
    fun validationError(): String? = when {
        concat.isEmpty() && feedback == null ->
            "compose needs at least one source: concat and/or feedback"
        concat.any { !DATASET_ID_PATTERN.matches(it) } ->
            "concat entries must be dataset ids like ds-7c1e9a40b2d3"
        concat.toSet().size != concat.size ->
            "concat lists a dataset twice"
        else -> null
    }
}
