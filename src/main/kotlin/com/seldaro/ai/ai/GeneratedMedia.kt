package com.seldaro.ai.ai

/**
 * A piece of media produced by a provider.
 *
 *  - [base64] — inline encoded bytes;
 *  - [url] — a downloadable URL.
 */
data class GeneratedMedia(
    val kind: MediaKind,
    val mediaType: String,
    val base64: String? = null,
    val url: String? = null,
)
