/*
 * Holds the messages for the API with the history size and unsummarized count.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage

data class HistorySnapshot(
    val apiMessages: List<ChatMessage>,
    val historySize: Int,
    val unsummarizedCount: Int
)
