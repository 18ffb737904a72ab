package com.seldaro.ai.mcp

/**
 * Protocol versions the Seldaro AI MCP server can advertise.
 *
 * The default (`STABLE_2025_03`) is used when no persisted value matches.
 */
enum class McpProtocolVersion(
    /** Version string sent on the wire. */
    val wire: String,
    val label: String,
    val description: String
) {
    /** 2024-11-05 — older baseline; kept for legacy-client tolerance. */
    STABLE_2024_11(
        wire = "2024-11-05",
        label = "Stable (2024-11)",
        description = "Legacy MCP spec — broadest compatibility with older clients."
    ),

    /** 2025-03-26 — *current* production standard. This is the app default. */
    STABLE_2025_03(
        wire = "2025-03-26",
        label = "Stable (2025-03)",
        description = "Current production spec. Default for Seldaro AI."
    ),

    /** Release candidate — experimental. */
    RC_2026_07(
        wire = "2026-07-28-rc",
        label = "Release Candidate (2026-07)",
        description = "Stateless RPC + Tasks + push notifications. " +
                "Experimental — may break clients that haven't yet adopted the RC."
    );

    companion object {
        /**
         * Fallback for unmatched persisted values.
         */
        val DEFAULT: McpProtocolVersion = STABLE_2025_03

        /**
         * Matches the constant name, not the wire string, so "STABLE_2024_11" resolves but
         * "2024-11-05", null or unknown input yield DEFAULT. Renaming a constant makes stored
         * values fall back.
         */
        fun fromPersisted(raw: String?): McpProtocolVersion =
            entries.firstOrNull { it.name == raw } ?: DEFAULT
    }
}
