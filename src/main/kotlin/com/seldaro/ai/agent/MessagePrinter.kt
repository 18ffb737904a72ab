package com.seldaro.ai.agent

import kotlin.jvm.internal.Ref

// Streams conversation messages to stdout as they appear (the agent's reasoning + tool calls).
class MessagePrinter(
    private val loop: AgentLoop,
    private val printedCount: Ref.IntRef,
) {
    suspend fun run() {
        loop.messages.collect { msgs ->
            while (printedCount.element < msgs.size) {
                val m = msgs[printedCount.element]
                val tool = m.toolName?.let { " ($it)" } ?: ""
                // Newlines are flattened and text capped at 160 characters, keeping one message
                // per line.
                val body = m.content.replace('\n', ' ').take(160)
                println("[${m.role.name.lowercase()}]$tool $body")
                printedCount.element++
            }
        }
    }
}
