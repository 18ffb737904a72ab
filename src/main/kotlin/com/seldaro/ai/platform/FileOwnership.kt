package com.seldaro.ai.platform

/**
 * Owner + permission evidence for a path.
 *
 * Both fields are `null` when the platform can't report them.
 */
data class FileOwnership(
    val ownerUid: Int?,
    val mode: String?,
)
