package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage

/** Input for one auto-summarize pass. */
data class SummarizeInput(
    /** History indices of the messages to drop. */
    val dropSet: Set<Int>,
    /** The messages to drop, in order. */
    val messagesToDrop: List<ChatMessage>,
    val historySnapshot: List<ChatMessage>,
    val historySize: Int
)
