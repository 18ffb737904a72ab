package com.seldaro.ai.agent

/**
 * Behaviour hints that flow with the tool: what [kind] of tool it is and whether
 * its effects reach outside this host.
 */
data class ToolClassification(
    val kind: ToolKind = ToolKind.ReadOnly,
    /** Whether the tool's effects are local to this host vs. external (web, APIs). */
    val openWorld: Boolean = false,
) {
    /** Convenience: tool only reads. */
    val isReadOnly: Boolean get() = kind == ToolKind.ReadOnly

    /** Convenience: tool is idempotent. */
    val isIdempotent: Boolean get() = kind == ToolKind.Idempotent

    /** Convenience: tool is destructive. */
    val isDestructive: Boolean get() = kind == ToolKind.Destructive

    companion object {
        /**
         * Each kind preset sets at most one of isReadOnly, isIdempotent and isDestructive.
         */
        val ReadOnly = ToolClassification(kind = ToolKind.ReadOnly)
        val Destructive = ToolClassification(kind = ToolKind.Destructive)
        val Idempotent = ToolClassification(kind = ToolKind.Idempotent)
        /**
         * OpenWorld keeps the ReadOnly kind, so isReadOnly is true for it. Only the openWorld flag
         * differs.
         */
        val OpenWorld = ToolClassification(kind = ToolKind.ReadOnly, openWorld = true)
    }
}
