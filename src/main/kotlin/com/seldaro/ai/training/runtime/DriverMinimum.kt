package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

/**
 * The minimum driver version per platform, as version strings. Either may be absent.
 */
@Serializable
data class DriverMinimum(
    val linux: String? = null,
    val windows: String? = null,
)
