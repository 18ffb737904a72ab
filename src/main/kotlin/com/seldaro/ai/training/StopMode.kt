package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a training job is stopped, with its wire value. */
@Serializable
enum class StopMode(val wire: String) {
    @SerialName("checkpoint")
    CHECKPOINT("checkpoint"),

    @SerialName("now")
    NOW("now");

    companion object {
        /**
         * Exact, case-sensitive match; null or an unknown value gives null rather than throwing.
         */
        fun fromWire(value: String?): StopMode? = entries.firstOrNull { it.wire == value }
    }
}
