package com.seldaro.ai.mcp

/**
 * Per-client install profile. `configPathByOs` is the OS to path mapping;
 * `null` means the client doesn't ship on that OS.
 */
data class McpClientProfile(
    val id: McpClientId,
    /** Human-readable name. */
    val displayName: String,
    /** Preferred transport. */
    val transport: McpTransport,
    /** Config path per OS. */
    val configPathByOs: Map<OsId, String?>,
    val mergeStrategy: McpMergeStrategy,
    /** Plain-text restart hint. */
    val restartHint: String,
)
