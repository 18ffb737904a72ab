/*
 * Carries two optional training settings, serialized under snake_case keys; a null field means no
 * value was given.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResumeOverrides(
    @SerialName("per_device_batch_size")           val perDeviceBatchSize: Int? = null,
    @SerialName("gradient_accumulation_steps")     val gradientAccumulationSteps: Int? = null
) {
    /**
     * True only when neither field is set, as when decoding an empty JSON object.
     */
    fun isEmpty() = perDeviceBatchSize == null && gradientAccumulationSteps == null
}
