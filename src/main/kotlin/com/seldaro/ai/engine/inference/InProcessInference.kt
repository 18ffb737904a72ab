package com.seldaro.ai.engine.inference

import kotlinx.serialization.Serializable

/** In-process inference backend reporting. */
@Serializable
public data class InProcessInference(
    public val engine: String? = null,
    public val backend: String? = null,
    public val note: String? = null,
)
