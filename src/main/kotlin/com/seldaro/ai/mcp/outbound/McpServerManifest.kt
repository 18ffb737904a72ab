package com.seldaro.ai.mcp.outbound

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolTrustTier

/**
 * Manifest registered for one external MCP server.
 */
@StabilityInferred(parameters = 0)
data class McpServerManifest(
    val id: String,
    val namespace: String,
    val displayName: String,
    val transport: McpTransportSpec,
    val origin: ProviderOrigin = ProviderOrigin.USER_CONFIGURED,
    val enabled: Boolean = false,
    /** Reference to the source this server was discovered from, if any. */
    val discoveredFrom: String? = null,
) {
    /** Trust tier derived from the server's [origin]. */
    val tier: ToolTrustTier
        get() = when (origin) {
            // The tier depends on origin alone. This exhaustive when must map every ProviderOrigin
            // value, so adding a new origin needs a tier chosen here.
            ProviderOrigin.BUILTIN -> ToolTrustTier.FirstPartyBuiltin
            ProviderOrigin.PACK -> ToolTrustTier.FirstPartyPack
            ProviderOrigin.USER_CONFIGURED -> ToolTrustTier.UserAddedLocal
            ProviderOrigin.DISCOVERED -> ToolTrustTier.DiscoveredRemote
        }
}
