/*
 * Two import modes whose serialized names match their wire strings, so serialization and fromWire
 * agree.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Import mode, identified on the wire by [wire]. */
@Serializable
enum class ImportMode(val wire: String) {
    @SerialName("copy")
    COPY("copy"),

    @SerialName("reference")
    REFERENCE("reference");

    companion object {
        /**
         * Returns null for null or unmatched input instead of throwing; matching is
         * case-sensitive, so "Copy" yields null.
         */
        fun fromWire(value: String?): ImportMode? = entries.firstOrNull { it.wire == value }
    }
}
