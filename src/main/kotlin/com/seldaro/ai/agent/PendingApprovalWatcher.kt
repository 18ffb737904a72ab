package com.seldaro.ai.agent

// Collects [loop]'s pendingApproval; when a change is proposed, approves it
// (--auto-approve) or denies it (plan-only default).
class PendingApprovalWatcher(
    private val loop: AgentLoop,
    private val config: HeadlessConfig,
) {
    suspend fun run() {
        loop.pendingApproval.collect { pending ->
            if (pending == null) return@collect
            if (config.autoApprove) {
                println("[approval] auto-approved ${pending.toolName}")
                loop.approveToolCall()
            } else {
                println("[approval] denied ${pending.toolName} (plan-only run; pass --auto-approve to allow)")
                loop.denyToolCall()
            }
        }
    }
}
