/*
 * Defines the training-job kinds, each with one string used both as its serialized name and as its
 * wire value, plus a reverse lookup.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind discriminator for a training-queue job; [wire] is its string form.
 */
@Serializable
enum class JobKind(val wire: String) {
    @SerialName("train")
    TRAIN("train"),

    @SerialName("export")
    EXPORT("export"),

    @SerialName("provision")
    PROVISION("provision"),

    @SerialName("import")
    IMPORT("import"),

    @SerialName("eval")
    EVAL("eval");

    companion object {
        fun fromWire(value: String?): JobKind? {
            // Returns null for a null or unknown string instead of throwing.
            return values().firstOrNull { it.wire == value }
        }
    }
}
