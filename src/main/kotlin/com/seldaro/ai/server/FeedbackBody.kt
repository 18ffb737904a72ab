/*
 * Holds a serializable prompt message list and output string, plus optional verdict, correction
 * and identifier fields.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.PromptMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only prompt and output, since the rest default to null; two fields use
 * snake_case JSON keys.
 */
@Serializable
internal data class FeedbackBody(
    val prompt: List<PromptMessage>,
    val output: String,
    val verdict: String? = null,
    val correction: String? = null,
    @SerialName("compare_model_id") val compareModelId: String? = null,
    @SerialName("job_id") val jobId: String? = null,
    val source: String? = null
)
