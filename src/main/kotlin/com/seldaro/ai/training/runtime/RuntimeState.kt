/*
 * Describes one serializable snapshot of runtime setup, with nullable sections for tools,
 * profiles, failures and cached capabilities.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any key still decodes, and SerialName maps the
 * snake_case keys; updatedAt is kept as an unparsed string.
 */
@Serializable
data class RuntimeState(
    val v: Int = 1,
    val platform: String? = null,
    val uv: UvRecord? = null,
    val python: PythonRecord? = null,
    val trainer: TrainerRecord? = null,
    val profiles: Map<String, ProfileRecord> = emptyMap(),
    @SerialName("active_profile") val activeProfile: String? = null,
    val llama: LlamaRecord? = null,
    @SerialName("llama_source") val llamaSource: LlamaSourceRecord? = null,
    val memcg: MemcgRecord? = null,
    @SerialName("last_failure") val lastFailure: FailureRecord? = null,
    @SerialName("bundle_check") val bundleCheck: FailureRecord? = null,
    val capabilities: CachedCapabilities? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
