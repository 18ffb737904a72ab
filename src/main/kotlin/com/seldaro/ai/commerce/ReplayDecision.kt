package com.seldaro.ai.commerce

/** Decision taken for a replay: run automatically, ask for approval, or block. */
enum class ReplayDecision {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    Auto,
    NeedsApproval,
    Blocked,
}
