/*
 * Serializable embedding request, with action defaulting to "embeddings", for one model and a list
 * of input texts.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
internal data class EmbedRequest(val action: String = "embeddings", val model: String, val input: List<String>)
