package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the registry holds the file: a managed copy, a reference to an existing file, or a file
 * inside a run directory.
 */
@Serializable
public enum class ModelLocation(public val wire: String) {
    @SerialName("managed") MANAGED("managed"),
    @SerialName("reference") REFERENCE("reference"),
    @SerialName("run") RUN("run");

    companion object {
        /**
         * Exact, case-sensitive match; null or an unrecognised value gives null, so the caller
         * chooses any fallback.
         */
        public fun fromWire(value: String?): ModelLocation? = entries.firstOrNull { it.wire == value }
    }
}
