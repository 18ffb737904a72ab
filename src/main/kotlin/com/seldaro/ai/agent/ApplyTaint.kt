package com.seldaro.ai.agent

/**
 * Any capability that could change the device or send its data out. While a
 * session is tainted, calls that carry one of these capabilities are
 * confirmed individually.
 */
val ESCALATING_CAPABILITIES: Set<Capability> = setOf(
    Capability.PATH_WRITE,
    Capability.PATH_DELETE,
    Capability.PROCESS_EXEC,
    Capability.NETWORK_EGRESS,
    Capability.SECRET_READ,
    Capability.TENANT_WRITE,
    Capability.INDEX_WRITE,
    Capability.AGENT_SPAWN,
    Capability.OPAQUE,
)

/**
 * Tighten a gate by session taint: [base] is the gate the policy would
 * normally apply; the result is the gate the call actually faces.
 *
 * Tainting never unlocks anything ([ToolGate.Deny] wins), and it only
 * escalates to prompt-always.
 *
 * @param capabilities the capabilities the call carries; only calls with at
 * least one of [ESCALATING_CAPABILITIES] are escalated.
 */
fun applyTaint(
    base: ToolGate,
    capabilities: Set<Capability>,
    tracker: TaintTracker?,
): ToolGate {
    // Deny is checked before anything else, so a denied call stays denied whether or not the
    // session is tainted.
    if (base is ToolGate.Deny) return base
    // A null tracker means taint is not tracked, so the policy's gate applies unchanged.
    if (tracker == null || !tracker.isTainted()) return base
    // One escalating capability is enough to escalate; an empty capability set never escalates.
    if (capabilities.none { it in ESCALATING_CAPABILITIES }) return base
    // Never soften an ask-always.
    if (base is ToolGate.PromptAlways) return base
    // Prompt-once-remember escalates too: the remember grant is stripped so
    // "allow always" can never be given in a tainted session. The prompt
    // itself passes through untouched.
    if (base is ToolGate.PromptOnceRemember) return ToolGate.PromptAlways(base.prompt)
    // Reached only by gates other than Deny, PromptAlways and PromptOnceRemember. These bring no
    // prompt to reuse, so one is built from the call's capabilities.
    return ToolGate.PromptAlways(taintPromptFor(capabilities))
}

/**
 * Builds a minimal prompt for escalations that arrive without one, stating
 * only why the call is being confirmed.
 */
private fun taintPromptFor(capabilities: Set<Capability>): ToolGate.Prompt =
    ToolGate.Prompt(
        "",
        "",
        "",
        capabilities,
        "This conversation has read content from a source outside your " +
            "control. Actions that change your machine or send data are being " +
            "confirmed individually.",
    )
