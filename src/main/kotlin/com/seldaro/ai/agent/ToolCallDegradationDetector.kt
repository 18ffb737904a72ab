package com.seldaro.ai.agent

/**
 * Detects tool calls that leaked into the assistant's text instead of arriving
 * as structured calls:
 *  - the model mentioned a tool name followed by `(` as prose;
 *  - the model wrote a tool call inline as JSON (`{"name": "list_files", …}`);
 *  - the model wrapped the call in a code fence.
 */
object ToolCallDegradationDetector {
  private const val MIN_NAME_LEN = 3

  /**
   * Returns the first catalog tool NAME found as prose, in JSON-name shape, or
   * in a ``` fenced block. Names shorter than [MIN_NAME_LEN] are skipped.
   */
  fun leakedToolCall(assistantText: String, knownToolNames: Collection<String>): String? {
    if (assistantText.isBlank()) return null
    // Catalog order decides which name is returned when several tools leak.
    for (raw in knownToolNames) {
      val name = raw.trim()
      // Names under three characters never produce a match.
      if (name.length < MIN_NAME_LEN) continue
      // Escaping makes regex metacharacters in a tool name match literally.
      val q = Regex.escape(name)
      // (a) prose shape: name + optional whitespace + "("
      if (Regex("\\b$q\\s*\\(").containsMatchIn(assistantText)) return name
      // (b) JSON-name shape: "name": "<tool>"
      if (Regex("\"(?:name|tool|tool_name|function)\"\\s*:\\s*\"$q\"").containsMatchIn(assistantText)) return name
      // (c) fenced shape: ```list_files or ``` \n list_files …
      if (Regex("```[a-zA-Z0-9_]*[ \\t]*\\n?[ \\t]*$q\\b").containsMatchIn(assistantText)) return name
    }
    return null
  }

  /**
   * Diagnose a finished turn. A turn is suspicious when the model produced no
   * structured calls but its text mentions a known tool in any leak shape.
   */
  fun diagnose(
    structuredToolCallCount: Int,
    assistantText: String,
    knownToolNames: Collection<String>,
  ): String? {
    // Any structured call clears the turn, even if its text also mentions a tool.
    if (structuredToolCallCount > 0) return null
    return leakedToolCall(assistantText, knownToolNames)
  }
}
