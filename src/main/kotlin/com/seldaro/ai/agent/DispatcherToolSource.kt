package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ToolDispatcherImpl

/**
 * Built-in [ToolSource] over the MCP dispatcher:
 * every tool that is not read-only requires exec approval.
 */
public class DispatcherToolSource(
    private val dispatcher: ToolDispatcherImpl,
    public override val priority: Int = 95,
    private val provider: ToolProviderIdentity = MCP_PROVIDER,
) : ToolSource {
    public override val id: String = "builtin-mcp"

    // Resolved lazily: the dispatcher's flat leaf view is only built on the first tool execution.
    private val leaf: ToolRegistry by lazy { dispatcher.toolRegistryView() }

    /**
     * Any classification other than readOnly requires exec approval. Each call re-lists the
     * dispatcher, and execute only touches leaf when invoked, so seeding alone never builds the
     * leaf registry.
     */
    override fun seed(): List<CanonicalTool> =
        dispatcher.listTools().map { tool ->
            CanonicalTool(
                name = tool.name,
                description = tool.description,
                inputSchema = tool.inputSchema,
                classification = tool.classification,
                // No catalog timeout: the dispatcher bounds its own calls, as on the MCP servers.
                timeoutMs = Long.MAX_VALUE,
                requiresApproval = !tool.classification.isReadOnly,
                surfaces = mcpSurfacesFor(tool.name),
                platforms = platformsFor(tool.name),
                provider = provider,
                execute = { args -> leaf.execute(tool.name, args) }, // routes through the dispatcher's leaf registry
            )
        }

    public companion object {
        /**
         * Default provider stamped on every seeded tool unless another identity is passed in; its
         * key equals id.
         */
        public val MCP_PROVIDER: ToolProviderIdentity =
            ToolProviderIdentity(
                providerId = "builtin-mcp",
                displayName = "Seldaro AI code intelligence",
                tier = ToolTrustTier.FirstPartyBuiltin,
                origin = ProviderOrigin.BUILTIN,
            )
    }
}
