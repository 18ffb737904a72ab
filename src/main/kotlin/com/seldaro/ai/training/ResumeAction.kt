/*
 * Lists the resume operations; each constant's SerialName equals its wire string, so serialized
 * names and fromWire lookups agree.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resume operation, serialized by its wire string. */
@Serializable
enum class ResumeAction(val wire: String) {
    @SerialName("resume") RESUME("resume"),
    @SerialName("retry_export") RETRY_EXPORT("retry_export"),
    @SerialName("retry_registration") RETRY_REGISTRATION("retry_registration");

    companion object {
        /**
         * The match is exact and case-sensitive; null or unknown input, such as "Resume", yields
         * null.
         */
        fun fromWire(value: String?): ResumeAction? = entries.firstOrNull { it.wire == value }
    }
}
