package com.seldaro.ai.training.remote

/** Final chat result. */
data class RemoteChatResult(
    val text: String,
    val backend: String?,
    val finishReason: String?,
    val model: String? = null,
)
