/*
 * Defines why a run can be parked. Each constant carries a wire string equal to its serial name,
 * so serialization and fromWire read the same text.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a run was parked, with its wire value. */
@Serializable
public enum class ParkedReason(public val wire: String) {
    @SerialName("auto_resume_disabled")
    AUTO_RESUME_DISABLED("auto_resume_disabled"),
    @SerialName("no_checkpoint")
    NO_CHECKPOINT("no_checkpoint"),
    @SerialName("auto_resume_exhausted")
    AUTO_RESUME_EXHAUSTED("auto_resume_exhausted"),
    @SerialName("repeated_resource_failure")
    REPEATED_RESOURCE_FAILURE("repeated_resource_failure");

    public companion object {
        /**
         * Finds the constant by exact, case-sensitive match on its wire string. Returns null when
         * value is null or matches no entry.
         */
        public fun fromWire(value: String?): ParkedReason? =
            entries.firstOrNull { it.wire == value }
    }
}
