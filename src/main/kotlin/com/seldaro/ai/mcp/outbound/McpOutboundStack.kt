package com.seldaro.ai.mcp.outbound

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolSource
import com.seldaro.ai.mcp.ContextSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Composition root for the outbound MCP client subsystem.
 *
 * Wires the session factory, connection manager, tool and context caches,
 * and the remote tool/context sources built on top of those caches.
 */
@StabilityInferred(parameters = 0)
class McpOutboundStack(
    platformFactory: McpClientSessionFactory?,
    private val config: McpOutboundConfig = McpOutboundConfig(),
    nowMs: () -> Long,
    randomNonce: () -> String,
    selfMcpPorts: Set<Int>,
    activeTaintTracker: () -> TaintTracker? = { null },
    logger: (String) -> Unit = { _ -> },
) {
    // Both caches read time from the same injected clock as the manager, so they share one time
    // source.
    private val cache: McpToolCache = McpToolCache(nowMs = nowMs)
    private val contextCache: McpContextCache = McpContextCache(nowMs = nowMs)

    // The manager gets the same cache instances that the tool source, context source and
    // serverStatus read. Building separate caches here would split them apart.
    val manager: McpConnectionManager = McpConnectionManager(
        platformFactory,
        cache,
        contextCache,
        McpManifestValidator(selfMcpPorts),
        config,
        nowMs,
        randomNonce,
        activeTaintTracker,
        logger,
    )

    // Built only from the tool cache, not from the manager or sessions.
    val toolSource: ToolSource = RemoteMcpToolSource(cache)

    val contextSource: ContextSource = RemoteMcpContextSource(contextCache)

    /** Observable per-server tool snapshots, keyed by server. */
    val serverStatus: StateFlow<Map<String, ServerToolSnapshot>> = cache.snapshots

    /** True when the connection manager is supported on this host and outbound MCP is enabled. */
    val isActive: Boolean get() = manager.isSupported() && config.enabled
}
