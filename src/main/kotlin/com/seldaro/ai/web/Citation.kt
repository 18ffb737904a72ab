package com.seldaro.ai.web

/**
 * A numbered web source: its index, URL and title.
 */
data class Citation(
    val index: Int,
    val url: String,
    val title: String,
)
