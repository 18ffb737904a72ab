package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One sample: the generated [text] for a prompt and variant, with an optional [tokens] count.
 */
@Serializable
data class JobSample(
    @SerialName("prompt_id") val promptId: String,
    val variant: String,
    val text: String,
    val tokens: Long? = null,
)
