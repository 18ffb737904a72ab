package com.seldaro.ai.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Setup request body: an optional profile plus the `build_llama_cpp` opt-in. */
@Serializable
data class SetupBody(val profile: String? = null, @SerialName("build_llama_cpp") val buildLlamaCpp: Boolean = false)
