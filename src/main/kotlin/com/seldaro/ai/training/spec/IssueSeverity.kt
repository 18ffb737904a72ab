package com.seldaro.ai.training.spec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How serious a [SpecIssue] is.
 *
 * [wire] is the name each level has in serialized form.
 */
@Serializable
enum class IssueSeverity(public val wire: String) {
    @SerialName("error") ERROR("error"),

    @SerialName("warning") WARNING("warning"),

    @SerialName("info") INFO("info"),
    ;

    public companion object {
        /**
         * Returns null for a null or unknown name, leaving callers to decide how to treat it.
         */
        public fun fromWire(value: String?): IssueSeverity? = entries.firstOrNull { it.wire == value }
    }
}
