package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One tool's location + pinned sha256.
 *
 * Every asset carries [url] and [sha256]; [archive], [binary] and [stripPrefix] are optional.
 */
@Serializable
data class PinnedAsset(
    val url: String,
    val sha256: String,
    val archive: String? = null,
    val binary: String? = null,
    @SerialName("strip_prefix") val stripPrefix: String? = null,
)
