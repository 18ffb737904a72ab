package com.seldaro.ai.agent

/**
 * A single pending file edit in the agent session.
 */
data class PendingEdit(
    val id: String,
    val filePath: String,
    val originalContent: String?,
    val newContent: String,
    val rationale: String?,
    val createdAtMs: Long,
    val status: Status = Status.Pending,
) {
    /**
     * A new edit is Pending unless another status is passed.
     */
    enum class Status { Pending, Applied, Reverted }
}
