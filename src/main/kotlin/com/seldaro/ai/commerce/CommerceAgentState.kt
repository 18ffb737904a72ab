package com.seldaro.ai.commerce

/**
 * The commerce-agent panel's UI state: access, the data slices, per-slice loading flags
 * and a shared error.
 */
data class CommerceAgentState(
    val access: CommerceAccess = CommerceAccess.Unknown,
    val policy: CommerceAgentPolicy? = null,
    val approvals: List<AgentActionRequest> = emptyList(),
    val activity: List<AgentActionRecord> = emptyList(),
    val triggers: List<AgentTrigger> = emptyList(),
    /** Cursor for the activity list; `null` by default. */
    val activityCursor: String? = null,
    val summary: CommerceAgentSummary? = null,

    // per-slice loading flags
    val approvalsLoading: Boolean = false,
    val isLoading: Boolean = false,
    val policyLoading: Boolean = false,
    val triggersLoading: Boolean = false,
    val summaryLoading: Boolean = false,

    val error: String? = null,
) {
    /** True when a policy or any trigger exists. */
    val isProvisioned: Boolean get() = policy != null || triggers.isNotEmpty()

    /** True when provisioned and any trigger is enabled. */
    val isAgentOn: Boolean get() = isProvisioned && triggers.any { it.enabled }
}
