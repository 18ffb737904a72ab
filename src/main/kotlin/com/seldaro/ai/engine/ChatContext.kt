package com.seldaro.ai.engine

/** What the chat system prompt is told about the file being discussed. */
data class ChatContext(
    val language: String?,
    val filename: String,
    val scopeSymbolNames: List<String>,
    val selectedCode: String?,
    val availableImports: List<String>,
)
