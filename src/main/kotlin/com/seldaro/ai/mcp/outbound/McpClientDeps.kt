/*
 * Bundles the secret resolver with connect, list and call timeouts in milliseconds.
 */
package com.seldaro.ai.mcp.outbound

data class McpClientDeps(
    val secretResolver: McpSecretResolver,
    val connectTimeoutMs: Long = 15_000,
    val listTimeoutMs: Long = 15_000,
    val callTimeoutMs: Long = 60_000,
)
