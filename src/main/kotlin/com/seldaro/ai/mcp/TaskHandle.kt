package com.seldaro.ai.mcp

/** One task tracked by [TaskRegistry]. */
data class TaskHandle(
    val id: String,
    val kind: String,
    val status: TaskStatus,
    val createdAtMs: Long,
    val result: String? = null,
)
