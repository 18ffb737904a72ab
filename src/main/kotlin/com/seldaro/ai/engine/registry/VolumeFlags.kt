package com.seldaro.ai.engine.registry

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as false, so copying is not recommended by default.
 */
@Serializable
data class VolumeFlags(
    val removable: Boolean = false,
    val network: Boolean = false,
) {
    /** Copying is recommended when the volume is removable or on the network. */
    val copyRecommended: Boolean get() = removable || network
}
