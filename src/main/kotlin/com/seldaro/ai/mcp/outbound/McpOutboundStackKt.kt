package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.TaintTracker

/**
 * Builds a [McpOutboundStack] with the platform session factory, using the
 * timeouts from [config].
 */
fun createMcpOutboundStack(
    config: McpOutboundConfig = McpOutboundConfig(),
    nowMs: () -> Long,
    randomNonce: () -> String,
    selfMcpPorts: Set<Int>,
    secretResolver: McpSecretResolver = NoopSecretResolver,
    activeTaintTracker: () -> TaintTracker? = { null },
    logger: (String) -> Unit = {},
): McpOutboundStack {
    // Timeouts are read from config once, when the session factory is built.
    val platformFactory = createMcpClientSessionFactory(
        McpClientDeps(
            secretResolver,
            config.connectTimeoutMs,
            config.listTimeoutMs,
            config.callTimeoutMs,
        ),
    )
    // The same config goes to both the factory and the stack, so timeouts and the enabled flag
    // come from one object.
    return McpOutboundStack(
        platformFactory = platformFactory,
        config = config,
        nowMs = nowMs,
        randomNonce = randomNonce,
        selfMcpPorts = selfMcpPorts,
        activeTaintTracker = activeTaintTracker,
        logger = logger,
    )
}

/** Default resolver that resolves no secret: every reference yields `null`. */
private object NoopSecretResolver : McpSecretResolver {
    /**
     * With this default no secret reference resolves, so servers get no credentials unless a
     * resolver is passed.
     */
    override suspend fun resolve(ref: McpSecretRef): String? = null
}
