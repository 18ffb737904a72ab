package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a training job was stopped, with its wire value. */
@Serializable
enum class StopReason(val wire: String) {
    @SerialName("user")
    USER("user"),

    @SerialName("stalled")
    STALLED("stalled"),

    @SerialName("owner_shutdown")
    OWNER_SHUTDOWN("owner_shutdown");

    companion object {
        /**
         * Exact, case-sensitive match returning null for null or unknown input; each wire string
         * repeats its SerialName.
         */
        fun fromWire(value: String?): StopReason? = entries.firstOrNull { it.wire == value }
    }
}
