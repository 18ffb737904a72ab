/*
 * Holds a profile's serializable pin constraints; every field has a default, so any key may be
 * absent.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfilePins(
    val platforms: List<String> = emptyList(),
    val tier: Int = 1,
    @SerialName("cc_min") val ccMin: String? = null,
    @SerialName("driver_min") val driverMin: DriverMinimum? = null,
    val note: String? = null,
)
