/*
 * Lists the resume fidelity levels; each SerialName equals the constant's wire string, so
 * serialized names and fromWire lookups stay aligned.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resume fidelity level, serialized by its wire string. */
@Serializable
enum class ResumeFidelity(val wire: String) {
    @SerialName("exact") EXACT("exact"),
    @SerialName("warm_start") WARM_START("warm_start"),
    @SerialName("weights_only") WEIGHTS_ONLY("weights_only");

    companion object {
        /**
         * Case-sensitive lookup that returns null for null or unrecognized values, such as
         * "EXACT".
         */
        fun fromWire(value: String?): ResumeFidelity? = entries.firstOrNull { it.wire == value }
    }
}
