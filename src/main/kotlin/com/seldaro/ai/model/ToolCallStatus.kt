/*
 * States a tool call can be in; ToolCallInfo starts at PENDING.
 */
package com.seldaro.ai.model

enum class ToolCallStatus {
    PENDING, APPROVED, DENIED, EXECUTING, COMPLETED, FAILED
}
