package com.seldaro.ai.agent

/**
 * A governance policy: the trust policy plus a capability ceiling, an
 * acceptance tier floor, an optional egress limit, and an optional MCP
 * server namespace set.
 */
data class ToolGovernancePolicy(
    val trust: TrustPolicy = TrustPolicy.DEFAULT,
    /** Exposure profile for this surface; null keeps the registry default. */
    val profile: ToolProfile? = null,
    /** Capabilities the surface may exercise at all. */
    val capabilityCeiling: Set<Capability>,
    /** Minimum provider tier accepted. */
    val minProviderTier: ToolTrustTier = ToolTrustTier.DiscoveredRemote,
    /** Permitted network egress hosts. */
    val allowedEgressHosts: Set<String> = emptySet(),
    /** Optional allow-set of MCP server (namespace) ids. */
    val allowedMcpNamespaces: Set<String>? = null,
) {
    /**
     * FULL is derived from Capability.entries, so a newly added capability joins every full
     * ceiling unless it is OPAQUE.
     */
    companion object {
        /** Every capability except opaque ones. */
        private val FULL: Set<Capability> = Capability.entries.toSet() - Capability.OPAQUE
        /** [FULL] without the trust policy's privileged capabilities. */
        private val FULL_UNPRIVILEGED: Set<Capability> = FULL - TrustPolicy.PRIVILEGED
        /**
         * Read-only surfaces may only read paths and the index; every other capability falls
         * outside this ceiling.
         */
        private val READ_ONLY_CEILING: Set<Capability> = setOf(
            Capability.PATH_READ,
            Capability.INDEX_READ,
        )

        /** A read-only policy restricted to first-party builtin providers and no MCP servers. */
        val LOCKED_DOWN = ToolGovernancePolicy(
            profile = ToolProfile.COMPACT,
            capabilityCeiling = READ_ONLY_CEILING,
            minProviderTier = ToolTrustTier.FirstPartyBuiltin,
            allowedMcpNamespaces = emptySet(),
        )

        /** The default governance policy per surface. */
        fun forSurface(surface: ToolSurfaceId): ToolGovernancePolicy = when (surface) {
            // These surfaces keep the default trust policy and minimum tier, no egress hosts, and
            // a null MCP namespace set.
            ToolSurfaceId.IN_APP -> ToolGovernancePolicy(capabilityCeiling = FULL)
            ToolSurfaceId.TASK -> ToolGovernancePolicy(capabilityCeiling = FULL)
            ToolSurfaceId.HEADLESS,
            ToolSurfaceId.CLI -> ToolGovernancePolicy(capabilityCeiling = FULL)
            // MCP surfaces get the full ceiling minus privileged capabilities.
            ToolSurfaceId.MCP_HTTP,
            ToolSurfaceId.MCP_STDIO -> ToolGovernancePolicy(
                capabilityCeiling = FULL_UNPRIVILEGED,
            )
            // Both surfaces share one LOCKED_DOWN instance: compact profile, read-only ceiling,
            // builtin-only tier, and an empty namespace set.
            ToolSurfaceId.LOCAL_API -> LOCKED_DOWN
            ToolSurfaceId.MOBILE_DEEPLINK -> LOCKED_DOWN
        }
    }
}
