package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The uv provision, pinned to a version and an archive sha. */
@Serializable
data class UvRecord(
    val version: String,
    val path: String,
    @SerialName("archive_sha256") val archiveSha256: String,
    @SerialName("installed_at") val installedAt: String,
)
