/*
 * Holds one runtime profile record as a kotlinx-serializable value, with snake_case JSON keys
 * mapped onto the camelCase properties through SerialName, and optional fields defaulting to null
 * or empty maps when absent.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * All fields except [profile], [platform], [lock], [lockSha256], [venv] and
 * [python] are optional.
 */
@Serializable
data class ProfileRecord(
    val profile: String,
    val backend: String? = null,
    val platform: String,
    val lock: String,
    @SerialName("lock_sha256")
    val lockSha256: String,
    val venv: String,
    val python: String,
    val steps: Map<String, String> = emptyMap(),
    val packages: Map<String, String> = emptyMap(),
    val probe: JsonObject? = null,
    @SerialName("probe_key")
    val probeKey: ProbeKey? = null,
    @SerialName("probe_error")
    val probeError: String? = null,
    @SerialName("verified_at")
    val verifiedAt: String? = null,
) {
    /**
     * A step counts as done whenever its key is present in steps, whatever value is stored; with
     * the default empty map, every step reports false.
     */
    fun done(step: String): Boolean = steps.containsKey(step)
}
