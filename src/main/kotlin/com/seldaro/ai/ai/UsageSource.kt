package com.seldaro.ai.ai

/** Which AI query surface produced a [ModelCallRecord].
 *  [wire] is the persisted string value. */
enum class UsageSource(val wire: String) {
    /**
     * The wire strings are persisted, so renaming one splits new rows from rows already stored.
     */
    CHAT("chat"),
    AGENT("agent"),
    COMPLETION("completion"),
    MCP("mcp"),
}
