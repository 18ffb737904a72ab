package com.seldaro.ai.agent

/**
 * How much of the connected-source tool surface the model sees. COMPACT trades
 * breadth for a smaller tool window; FULL keeps full breadth.
 */
enum class ToolProfile {
    /** Small tool window. */
    COMPACT,
    /** Full breadth — nothing hidden. */
    FULL,
}
