package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One captured model interaction: the prompt, the model's output and an optional
 * [verdict] and [correction].
 *
 * Multi-word keys are serialized in snake_case.
 */
@Serializable
data class ModelTestSample(
    val id: Long? = null,
    @SerialName("model_id") val modelId: String,
    @SerialName("compare_model_id") val compareModelId: String? = null,
    @SerialName("job_id") val jobId: String? = null,
    val source: String = SOURCE_CHAT,
    val prompt: List<PromptMessage>,
    val output: String,
    val verdict: Verdict? = null,
    val correction: String? = null,
    @SerialName("exported_to") val exportedTo: String? = null,
    @SerialName("created_at") val createdAt: Long = 0L,
) {
    /**
     * Values used for [source]; a sample decoded without a source field gets SOURCE_CHAT from the
     * constructor default. These strings are serialized as-is, so renaming one changes stored
     * data.
     */
    companion object {
        const val SOURCE_CHAT = "chat"
        const val SOURCE_COMPARE = "compare"
        const val SOURCE_API = "api"
        const val SOURCE_MCP = "mcp"
    }
}
