package com.seldaro.ai.viewmodel

import kotlinx.serialization.json.JsonObject

/**
 * Context of a retrain draft: the parent job and model it derives from, plus what is known of
 * the parent's original training data.
 */
data class RetrainContext(
    val parentJobId: String,
    val parentModelId: String?,
    /** the parent's original training spec, if known. */
    val originalTrain: JsonObject?,
    /** dataset format of the parent's data, if known. */
    val originalFormat: String?,
)
