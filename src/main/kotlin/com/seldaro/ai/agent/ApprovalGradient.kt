/*
 * Every decision comes back as a GateDecision that pairs the gate with the GradientRule that
 * produced it. The prompt details are built once, up front, and reused by every prompting rule.
 */
package com.seldaro.ai.agent

/**
 * The capability gradient: from what a call may do, who provides it and what the conversation has
 * seen, whether it runs, asks each time, asks once per [GrantScope], or is refused. Rules are tried
 * in the order of [GradientRule]; the first that matches decides.
 */
object ApprovalGradient {
    /**
     * Narrower than ESCALATING_CAPABILITIES: INDEX_WRITE, AGENT_SPAWN and OPAQUE are absent, so a
     * tainted call carrying only OPAQUE reaches the Opaque rule and gets prompt-once-remember.
     */
    private val ESCALATIONS = setOf(
        Capability.PATH_WRITE, Capability.PATH_DELETE, Capability.PROCESS_EXEC,
        Capability.NETWORK_EGRESS, Capability.TENANT_WRITE, Capability.SECRET_READ,
    )

    fun decide(
        namespacedName: String,
        capabilities: Set<Capability>,
        effectiveCeiling: Set<Capability>,
        provider: ToolProviderIdentity,
        taint: TaintTracker?,
        egressPrompt: Boolean,
        host: String?,
    ): GateDecision {
        // The display name is the part after the last dot ("files.write" gives "write"; a name
        // without a dot is kept whole), and the summary is the lowercased capability names joined
        // with ", ".
        val prompt = ToolGate.Prompt(
            toolName = namespacedName,
            toolDisplayName = namespacedName.substringAfterLast('.'),
            providerDisplayName = provider.displayName,
            capabilities = capabilities,
            effectSummary = capabilities.joinToString { it.name.lowercase() },
            destination = host,
        )
        // With capabilities {PATH_WRITE, NETWORK_EGRESS} and ceiling {PATH_WRITE}, this is
        // {NETWORK_EGRESS}, and the first rule denies; empty capabilities never trip it.
        val outside = capabilities - effectiveCeiling
        return when {
            outside.isNotEmpty() -> GateDecision(
                ToolGate.Deny("'$namespacedName' needs ${outside.joinToString()} which ${provider.displayName} is not granted"),
                GradientRule.CapabilityOutsideGrant,
            )
            // Checked after the ceiling, so SECRET_READ is refused for a non-built-in provider
            // even when its grant includes it.
            Capability.SECRET_READ in capabilities && provider.tier != ToolTrustTier.FirstPartyBuiltin -> GateDecision(
                ToolGate.Deny("'$namespacedName' would read secrets, which only built-in tools may do"),
                GradientRule.SecretReadBelowBuiltin,
            )
            // Placed ahead of the taint and remember rules, so an egress prompt is asked every
            // time and never stored as a grant.
            egressPrompt -> GateDecision(ToolGate.PromptAlways(prompt), GradientRule.IndexContentToNonFirstParty)
            Capability.PROCESS_EXEC in capabilities -> GateDecision(ToolGate.PromptAlways(prompt), GradientRule.ProcessExec)
            // A null tracker makes this false, so untracked calls fall through to the remember
            // rules.
            taint?.isTainted() == true && capabilities.any { it in ESCALATIONS } ->
                GateDecision(ToolGate.PromptAlways(prompt), GradientRule.TaintedEscalation)
            // Path comes before network, so a call with both PATH_WRITE and NETWORK_EGRESS is
            // remembered by path, not by host.
            Capability.PATH_WRITE in capabilities || Capability.PATH_DELETE in capabilities -> GateDecision(
                ToolGate.PromptOnceRemember(prompt, GrantScope.ProviderToolPath), GradientRule.PathMutation,
            )
            Capability.NETWORK_EGRESS in capabilities -> GateDecision(
                ToolGate.PromptOnceRemember(prompt, GrantScope.ProviderToolHost), GradientRule.NetworkEgress,
            )
            Capability.OPAQUE in capabilities -> GateDecision(
                ToolGate.PromptOnceRemember(prompt, GrantScope.ProviderTool), GradientRule.Opaque,
            )
            else -> GateDecision(ToolGate.Allow, GradientRule.ReadOnly)
        }
    }
}
