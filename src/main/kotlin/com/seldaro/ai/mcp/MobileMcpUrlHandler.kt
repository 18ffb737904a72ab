/*
 * Carries the tool dispatcher, resource provider, prompt registry and billing gate for the mobile
 * deep-link surface. The handler itself holds them and has no behaviour of its own, and
 * MobileBillingGate answers whether the plan includes that surface.
 */
package com.seldaro.ai.mcp

/**
 * Handles MCP URLs opened on a mobile device (the MOBILE_DEEPLINK surface) through the same
 * dispatcher, resources and prompts as the MCP servers, behind the [billingGate].
 */
class MobileMcpUrlHandler(
    val toolDispatcher: ToolDispatcher,
    val resourceProvider: McpResourceProvider,
    val promptRegistry: PromptRegistry,
    val billingGate: MobileBillingGate,
)

/** Whether the signed-in plan includes the mobile MCP surface. */
interface MobileBillingGate {
    suspend fun isPaid(): Boolean
}
