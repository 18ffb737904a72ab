/*
 * Serializable policy JSON with snake_case keys mapped to nullable fields; any missing key decodes
 * to its default, schema 1 or null.
 */
package com.seldaro.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional policy JSON (versioned).
 */
@Serializable
data class RemoteAppPolicy(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("min_version") val minVersion: String? = null,
    @SerialName("recommended_version") val recommendedVersion: String? = null,
    @SerialName("agent_execution_enabled") val agentExecutionEnabled: Boolean? = null,
    @SerialName("notice") val notice: String? = null,
) {
    companion object {
        /**
         * All defaults: schema 1 and every other field null.
         */
        val NONE = RemoteAppPolicy()

        /**
         * Only schema version 1 is listed as supported.
         */
        val SUPPORTED_SCHEMA_VERSIONS: Set<Int> = setOf(1)
    }
}
