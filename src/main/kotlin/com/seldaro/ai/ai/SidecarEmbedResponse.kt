/*
 * Serializable response body holding returned embedding vectors as float lists.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.Serializable

@Serializable
data class SidecarEmbedResponse(
    val vectors: List<List<Float>>,
)
