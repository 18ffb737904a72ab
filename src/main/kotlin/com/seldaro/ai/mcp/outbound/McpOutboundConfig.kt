package com.seldaro.ai.mcp.outbound

/**
 * Tunables for the outbound MCP subsystem. Defaults are conservative: the subsystem is **off** by
 * default, and the concurrency / breaker / timeout values keep a misbehaving remote from
 * monopolising the client.
 */
data class McpOutboundConfig(
    /** Whether the outbound MCP manager connects to remote servers at all. Off until a user opts in. */
    val enabled: Boolean = false,
    /**
     * Whether a freshly discovered set of servers is switched on automatically, or waits for consent.
     */
    val autoEnableDiscovered: Boolean = false,
    /** Upper bound on simultaneous in-flight server connections. */
    val maxConcurrentConnects: Int = 3,
    /** Consecutive failures that open a server's circuit breaker. */
    val breakerFailureThreshold: Int = 3,
    /** First cooldown after a breaker opens, in ms. */
    val breakerInitialBackoffMs: Long = 30_000L,
    /** Ceiling for the breaker's backoff, in ms. */
    val breakerMaxBackoffMs: Long = 15 * 60_000L,
    /** Default per-call timeout, in ms. */
    val callTimeoutMs: Long = 60_000L,
    /** Connect timeout, in ms. */
    val connectTimeoutMs: Long = 15_000L,
    /** Tool-listing timeout, in ms. */
    val listTimeoutMs: Long = 15_000L,
) {
    /**
     * Construction throws IllegalArgumentException for either value below 1. Timeouts and backoffs
     * are not checked.
     */
    init {
        require(maxConcurrentConnects >= 1) { "maxConcurrentConnects must be at least 1" }
        require(breakerFailureThreshold >= 1) { "breakerFailureThreshold must be at least 1" }
    }
}
