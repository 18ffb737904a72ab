/*
 * Adapts in-app agent tools into CanonicalTool entries. seed calls agentTools again on every call,
 * so each seed reflects the current tool list. All entries share one built-in provider identity
 * and the agent surfaces.
 */
package com.seldaro.ai.agent

/**
 * Built-in [ToolSource] over the in-app agent tools, offered on [AGENT_SURFACES]. A tool the MCP
 * dispatcher also declares keeps the dispatcher's classification; any other is classified from
 * its capabilities ([classificationFor]).
 */
class AgentToolSource(
    private val agentTools: () -> List<AgentTool>,
    private val declaredClassifications: Map<String, ToolClassification> = emptyMap(),
    override val priority: Int = AGENT_SOURCE_PRIORITY,
) : ToolSource {
    override val id: String = AGENT_PROVIDER_ID

    /**
     * A tool named in declaredClassifications takes that classification whatever its
     * requiresApproval says, though requiresApproval is still copied through unchanged.
     */
    override fun seed(): List<CanonicalTool> =
        agentTools().map { tool ->
            CanonicalTool(
                name = tool.name,
                description = tool.description,
                inputSchema = tool.inputSchema(),
                classification = declaredClassifications[tool.name]
                    ?: classificationFor(tool.name, tool.requiresApproval),
                timeoutMs = tool.timeoutMs,
                requiresApproval = tool.requiresApproval,
                surfaces = AGENT_SURFACES,
                platforms = platformsFor(tool.name),
                provider = AGENT_PROVIDER,
                execute = { args -> tool.execute(args) },
            )
        }

    companion object {
        /**
         * Every seeded tool reports this single identity, at the first-party built-in tier.
         */
        val AGENT_PROVIDER: ToolProviderIdentity = ToolProviderIdentity(
            providerId = AGENT_PROVIDER_ID,
            displayName = "Seldaro AI agent tools",
            tier = ToolTrustTier.FirstPartyBuiltin,
            origin = ProviderOrigin.BUILTIN,
        )
    }
}
