package com.seldaro.ai.agent

/**
 * State describing the surface, principal and services a tool call runs with.
 */
data class ExecutionContext(
    val surfaceId: ToolSurfaceId,
    val principal: Principal,
    val activeAgent: AgentDefinition? = null,
    val chainGuard: Boolean = false,
    val services: ExecutionServices = ExecutionServices(),
    /** Governance policy, defaulting to the policy for [surfaceId]. */
    val policy: ToolGovernancePolicy = ToolGovernancePolicy.forSurface(surfaceId),
)
