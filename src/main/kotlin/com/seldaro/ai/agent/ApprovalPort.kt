/*
 * A gated tool call suspends in request until its driver answers; JobGrantApprovalPort never
 * returns AllowAndRemember.
 */
package com.seldaro.ai.agent

/** The user's answer to an approval prompt. */
sealed class ApprovalAnswer {
    data object Allow : ApprovalAnswer()
    data object AllowAndRemember : ApprovalAnswer()
    data object Deny : ApprovalAnswer()
}

/** Asks whoever drives a run (user, job grant) whether a gated tool call may go ahead. */
fun interface ApprovalPort {
    suspend fun request(prompt: ToolGate.Prompt): ApprovalAnswer
}
