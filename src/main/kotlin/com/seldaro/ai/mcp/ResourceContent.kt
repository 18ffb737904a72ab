package com.seldaro.ai.mcp

/** What a resource read returns: text, base64 [blob], or an [error] in place of content. */
data class ResourceContent(
    val uri: String,
    val mimeType: String? = "text/plain",
    val text: String? = null,
    val blob: String? = null,
    val error: String? = null,
)
