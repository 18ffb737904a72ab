package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A cached capability report together with the time it was cached.
 *
 * The report is kept as an opaque [JsonObject] and stored and restored verbatim; [cachedAt] is kept
 * alongside it so the cached snapshot can be labelled by age.
 */
@Serializable
data class CachedCapabilities(
    /** The full capability report, verbatim. */
    val report: JsonObject,
    /** When [report] was cached. */
    @SerialName("cached_at") val cachedAt: String,
)
