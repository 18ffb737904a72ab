/*
 * Answers each prompt from a fixed job grant checked against the clock at call time, with no
 * memory between prompts.
 */
package com.seldaro.ai.agent

/**
 * Answers approval prompts of a headless run from its job grant: a call is allowed only while the
 * grant is present and unexpired at [nowMs] and grants every capability the call needs. Nothing is
 * remembered, so each call is checked against the grant again. A null grant (set but unparseable)
 * denies everything.
 */
class JobGrantApprovalPort(
    private val grant: JobGrant?,
    private val nowMs: () -> Long,
) : ApprovalPort {
    override suspend fun request(prompt: ToolGate.Prompt): ApprovalAnswer {
        val g = grant ?: return ApprovalAnswer.Deny
        if (g.isExpired(nowMs())) return ApprovalAnswer.Deny
        // all is true on an empty list, so a prompt needing no capabilities is allowed by any
        // present, unexpired grant.
        return if (prompt.capabilities.all(g::permits)) ApprovalAnswer.Allow else ApprovalAnswer.Deny
    }
}
