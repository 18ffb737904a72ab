/*
 * One logged tool call: name, timing, token estimate, and success stored as a Long.
 */
package com.seldaro.ai.db

data class Mcp_tool_calls(
  public val id: Long,
  public val createdAt: Long,
  public val toolName: String,
  public val durationMs: Long,
  public val success: Long,
  public val tokenEstimate: Long,
)
