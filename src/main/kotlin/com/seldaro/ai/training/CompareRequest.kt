package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compare request body.
 *
 * `compareTo` and `maxNewTokens` are optional and default to null.
 */
@Serializable
internal data class CompareRequest(
    val model: String,
    @SerialName("compare_to") val compareTo: String? = null,
    val prompts: List<List<PromptMessage>>,
    @SerialName("max_new_tokens") val maxNewTokens: Int? = null,
) {
    /**
     * Upper bounds for prompts and maxNewTokens; this class itself checks neither when built or
     * deserialized.
     */
    companion object {
        const val MAX_PROMPTS = 8
        const val MAX_NEW_TOKENS = 512
    }
}
