package com.seldaro.ai.training.inference

/**
 * Outcome of a memory budget admission check.
 */
sealed interface BudgetDecision {
    /**
     * Admit. [enforced] tells whether the budget was actually applied;
     * [numbers] and [note] are optional details of the decision.
     */
    data class Admitted(
        val enforced: Boolean,
        val numbers: BudgetNumbers? = null,
        val note: String? = null,
    ) : BudgetDecision

    /**
     * Refuse: the load would exceed the budget while the training job
     * [jobId] is running. Carries the numbers behind the decision and the
     * operator-facing [message].
     */
    data class Refused(
        val numbers: BudgetNumbers,
        val jobId: String,
        /** The operator-facing message. */
        val message: String,
    ) : BudgetDecision {
        /** Error code reported for a refusal. */
        val code: String get() = "memory_budget_exceeded"
    }
}
