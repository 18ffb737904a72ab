/*
 * Lists the verification states of a record's file, each serialized by its wire string; fromWire
 * decodes a stored string and gives null for unknown or missing values.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Verification state of a record's file. */
@Serializable
public enum class ModelStatus(public val wire: String) {
    @SerialName("available") AVAILABLE("available"),
    @SerialName("hashing") HASHING("hashing"),
    @SerialName("changed") CHANGED("changed"),
    @SerialName("missing") MISSING("missing");

    companion object {
        public fun fromWire(value: String?): ModelStatus? = entries.firstOrNull { it.wire == value }
    }
}
