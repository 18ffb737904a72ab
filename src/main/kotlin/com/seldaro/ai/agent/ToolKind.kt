/*
 * Enumerates the three kinds a tool can be labeled with.
 */
package com.seldaro.ai.agent

/**
 * Reordering these constants changes their ordinal values.
 */
enum class ToolKind { ReadOnly, Destructive, Idempotent }
