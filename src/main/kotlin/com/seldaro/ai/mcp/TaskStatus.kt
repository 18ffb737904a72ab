package com.seldaro.ai.mcp

/** Lifecycle states of a [TaskHandle]. */
enum class TaskStatus { NEW, RUNNING, DONE, FAILED }
