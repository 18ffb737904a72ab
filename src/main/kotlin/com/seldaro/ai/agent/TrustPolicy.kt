package com.seldaro.ai.agent

/**
 * Per-tier capability grants and default [GateKind]s for tools.
 *
 * Default policy structure:
 *  - First-party built-ins → [GateKind.Allow]
 *  - First-party packs → [GateKind.PromptOnceRemember]
 *  - User-added/discovered → [GateKind.PromptOnceRemember]
 */
public data class TrustPolicy(
    /**
     * Which [Capability]s each tier may hold.
     * Hold-only invariant: capabilities in [PRIVILEGED] cannot appear under any tier
     * other than [ToolTrustTier.FirstPartyBuiltin] — construction throws
     * if a caller tries to grant them to a lower tier.
     */
    val perTier: Map<ToolTrustTier, Set<Capability>> = DEFAULT_TIER_CAPABILITIES,
    /** The [GateKind] per tier. */
    val defaultGate: Map<ToolTrustTier, GateKind> = DEFAULT_TIER_GATES,
    /** Maximum argument size in bytes. */
    val maxArgBytes: Int = 8_192,
    /** Network host allowlist. */
    val allowedEgressHosts: Set<String> = emptySet(),
    /** Whether Sampling is permitted. */
    val allowSampling: Boolean = false,
    /** Whether Roots/list is permitted. */
    val allowRootsList: Boolean = false,
    /** Whether Elicitation is permitted. */
    val allowElicitation: Boolean = false,
) {
    init {
        // Hold-only invariant: PROCESS_EXEC, PATH_WRITE, PATH_DELETE, SECRET_READ cannot
        // be granted to any tier other than FirstPartyBuiltin under this policy.
        for ((tier, caps) in perTier) {
            // FirstPartyBuiltin is exempt because BUILTIN_CAPABILITIES contains every PRIVILEGED
            // capability.
            if (tier != ToolTrustTier.FirstPartyBuiltin) {
                // For example, granting FirstPartyPack {TENANT_READ, PATH_WRITE} yields
                // {PATH_WRITE}, and construction fails.
                val privileged = caps intersect PRIVILEGED
                // Throws IllegalArgumentException, so no policy granting a privileged capability
                // below FirstPartyBuiltin can be constructed, DEFAULT included.
                require(privileged.isEmpty()) {
                    "TrustPolicy would grant $privileged to $tier. " +
                        "Capabilities in TrustPolicy.PRIVILEGED are reserved to FirstPartyBuiltin " +
                        "and cannot be held by any lower tier — not even behind a prompt."
                }
            }
        }
    }

    /** Capabilities this policy allows for [tier]; privileged ones are stripped for lower tiers. */
    public fun capabilitiesFor(tier: ToolTrustTier): Set<Capability> {
        // A tier missing from perTier holds no capabilities.
        val base = perTier[tier] ?: emptySet()
        // Subtracting PRIVILEGED here applies the same rule at lookup that init applies at
        // construction.
        return if (tier == ToolTrustTier.FirstPartyBuiltin) base else base - PRIVILEGED
    }

    /** The default [GateKind] for [tier]; [GateKind.Deny] when none is configured. */
    public fun defaultGateFor(tier: ToolTrustTier): GateKind =
        defaultGate[tier] ?: GateKind.Deny

    public companion object {
        /** Capabilities the model must NEVER hold under any lower tier — only [ToolTrustTier.FirstPartyBuiltin]. */
        public val PRIVILEGED: Set<Capability> = setOf(
            Capability.PROCESS_EXEC,
            Capability.PATH_WRITE,
            Capability.PATH_DELETE,
            Capability.SECRET_READ,
        )

        // Built-in first-party tools: every capability except OPAQUE
        private val BUILTIN_CAPABILITIES: Set<Capability> =
            Capability.entries.toSet() - Capability.OPAQUE

        // First-party packs: tenant read/write and network egress.
        private val PACK_CAPABILITIES: Set<Capability> = setOf(
            Capability.TENANT_READ,
            Capability.TENANT_WRITE,
            Capability.NETWORK_EGRESS,
        )

        // User-added local: read-only capabilities only.
        private val USER_LOCAL_CAPABILITIES: Set<Capability> = setOf(
            Capability.PATH_READ,
            Capability.INDEX_READ,
        )

        /**
         * These maps must stay declared before DEFAULT. Companion properties initialize in order,
         * and TrustPolicy() reads them as default arguments.
         */
        public val DEFAULT_TIER_CAPABILITIES: Map<ToolTrustTier, Set<Capability>> = mapOf(
            ToolTrustTier.FirstPartyBuiltin to BUILTIN_CAPABILITIES,
            ToolTrustTier.FirstPartyPack to PACK_CAPABILITIES,
            ToolTrustTier.UserAddedLocal to USER_LOCAL_CAPABILITIES,
            ToolTrustTier.DiscoveredRemote to setOf(Capability.OPAQUE),
        )

        /**
         * A tier left out of a custom gate map falls back to Deny in defaultGateFor.
         */
        public val DEFAULT_TIER_GATES: Map<ToolTrustTier, GateKind> = mapOf(
            ToolTrustTier.FirstPartyBuiltin to GateKind.Allow,
            ToolTrustTier.FirstPartyPack to GateKind.PromptOnceRemember,
            ToolTrustTier.UserAddedLocal to GateKind.PromptOnceRemember,
            ToolTrustTier.DiscoveredRemote to GateKind.PromptOnceRemember,
        )

        /** Default policy. Hold-only rule enforced at construction. */
        public val DEFAULT: TrustPolicy = TrustPolicy()
    }
}
