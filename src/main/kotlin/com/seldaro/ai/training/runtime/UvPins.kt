package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

/** uv pins: the pinned uv [version] and its assets per host triple. */
@Serializable
data class UvPins(
    val version: String,
    /** Host triple → pinned asset. */
    val assets: Map<String, PinnedAsset> = emptyMap(),
)
