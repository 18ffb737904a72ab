/*
 * Tells the caller whether hunk-by-hunk decisions are finished or, if not, how many hunks remain
 * and the content built so far.
 */
package com.seldaro.ai.agent

/**
 * Outcome of deciding on one hunk.
 *
 * [Completed] means no hunks are left undecided. [Partial] means more hunks are still
 * undecided: [remainingHunks] tells how many are left, [content] is the file content
 * accumulated so far.
 */
sealed interface HunkApplyOutcome {
    data object Completed : HunkApplyOutcome
    data class Partial(val remainingHunks: Int, val content: String) : HunkApplyOutcome
}
