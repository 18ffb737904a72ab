/*
 * Serializable four-way verdict; each constant is encoded as its lowercase snake_case serial name,
 * not its Kotlin constant name.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
enum class FitVerdict {
    @kotlinx.serialization.SerialName("fits")
    FITS,

    @kotlinx.serialization.SerialName("tight")
    TIGHT,

    @kotlinx.serialization.SerialName("does_not_fit")
    DOES_NOT_FIT,

    @kotlinx.serialization.SerialName("unknown")
    UNKNOWN
}
