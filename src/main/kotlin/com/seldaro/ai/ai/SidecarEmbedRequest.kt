/*
 * Serializable request body listing texts to embed, with optional model name.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.Serializable

@Serializable
data class SidecarEmbedRequest(
    val model: String? = null,
    val texts: List<String>,
)
