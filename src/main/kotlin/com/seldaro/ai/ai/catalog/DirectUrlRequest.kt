package com.seldaro.ai.ai.catalog

/**
 * A user-supplied direct-download URL with an optional SHA-256 checksum.
 */
data class DirectUrlRequest(val url: String, val sha256: String?)
