package com.seldaro.ai.ai

/** Media the user attached to a message; [base64] holds the inline bytes. */
data class MediaAttachment(
    val kind: MediaKind,
    val mediaType: String,
    val base64: String? = null,
)
