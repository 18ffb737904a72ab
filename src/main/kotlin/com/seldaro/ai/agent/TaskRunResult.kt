package com.seldaro.ai.agent

/**
 * The outcome of a task run: the text it produced, and the session it ran in,
 * if any.
 */
data class TaskRunResult(
    val finalText: String,
    val sessionId: String?,
)
