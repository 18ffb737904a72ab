package com.seldaro.ai.agent

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Build the standard wrapped, agent-scoped, workspace-confined registry
 * stack for one agent + session context.
 *
 *     base → VerifyingToolRegistry → PackPolicyToolRegistry → GoverningToolRegistry →
 *         HookingToolRegistry → ScopedToolRegistry(+workspace jail)
 *         → CapabilityCeilingToolRegistry → [ChainGuardToolRegistry]
 *         → PrincipalToolRegistry(egress gate)
 *
 * Principal is always the outermost layer. ChainGuard, when enabled, is
 * inserted just inside it.
 */
fun buildToolRegistry(base: ToolRegistry, ctx: ExecutionContext): ToolRegistry {
    // After-execution verifier wraps the base registry directly.
    var reg: ToolRegistry = VerifyingToolRegistry(
        base, ctx.services.selfVerifier, ctx.services.verifyFs, ctx.services.stagedReader,
        ctx.activeAgent, ctx.services.emitVerifyMessage
    )
    // Pack-bundled safety policy layer.
    reg = PackPolicyToolRegistry(reg)
    // Execution/autonomy gate.
    reg = GoverningToolRegistry(reg, ctx)
    reg = HookingToolRegistry(reg, ctx.services.hookRegistry)
    // Each step wraps the previous result, so later layers sit outside earlier ones.
    reg = reg.scopedTo(ctx.activeAgent, ctx.services.audit, ctx.principal)
    // Per-call capability ceiling, checked around the scoped registry.
    reg = CapabilityCeilingToolRegistry(reg, ctx)
    // ChainGuard is optional, but it must be added before the Principal gate so that gate stays
    // outermost.
    if (ctx.chainGuard) {
        reg = ChainGuardToolRegistry(
            reg, ctx.services.audit, ctx.principal)
    }
    // Platform egress gate: outermost.
    reg = PrincipalToolRegistry(reg, ctx.principal, ctx.services.agentExecutionEnabled, ctx.services.audit)
    return reg
}

/** Argument names treated as addressing an outbound host. */
private val HOST_ARG_NAMES = setOf("url", "uri", "endpoint", "host", "hostname", "webhook", "address")

/**
 * Reduce a tool call's arguments to the outbound host it targets, or null when
 * it names none. Only string arguments with an address-shaped name count.
 */
fun outboundHostOf(arguments: JsonObject): String? {
    for ((name, value) in arguments) {
        // Names match case-insensitively, and the first address-like argument with a non-empty
        // host wins.
        if (name.lowercase() !in HOST_ARG_NAMES) continue
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim() ?: continue
        if (text.isEmpty()) continue
        val authority = text.substringAfter("://", text)
        val hostPort = authority.substringBefore('/').substringBefore('?').substringAfterLast('@')
        val host = hostPort.substringBefore(':').trim()
        if (host.isNotEmpty()) return host.lowercase()
    }
    return null
}

/** The first string argument of a call whose value looks like a filesystem path.
 * Prefers the descriptor's declared `pathArgs`; falls back to any path-shaped value. */
fun firstPathIn(arguments: JsonObject, descriptor: ToolDescriptor?): String? {
    // Declared path arguments are tried in order, and blank values are skipped. A null descriptor
    // goes straight to the fallback.
    for (name in descriptor?.pathArgs.orEmpty()) {
        val v = (arguments[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (!v.isNullOrBlank()) return v
    }
    return arguments.values.firstNotNullOfOrNull { e ->
        val s = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
        s?.takeIf { looksLikeAPath(it) }
    }
}

/** Records a verify summary into the ambient [VerifyCollector], if one is installed. */
suspend fun recordVerifySummary(toolName: String, summary: String) {
    // Does nothing when no collector is installed in the current coroutine context.
    currentCoroutineContext()[VerifyCollector.Key]?.record(toolName, summary)
}
