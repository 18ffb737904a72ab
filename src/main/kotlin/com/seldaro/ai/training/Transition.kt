package com.seldaro.ai.training

/**
 * A transition outcome is either Ok or Illegal; being sealed, a when over it is exhaustive. Ok
 * derives purge from its effects and settled from the target state plus the parked reason's wire
 * value.
 */
sealed interface Transition {

    /**
     * The transition is legal. [to] is the resulting state; [phase] is the phase label to
     * display; [parkedReason] is set when [to] is a parked state; [effects] are the side
     * effects to run on entry.
     */
    data class Ok(
        val to: JobState,
        val phase: String? = null,
        val parkedReason: ParkedReason? = null,
        val effects: List<TransitionEffect> = emptyList(),
        /** The resulting attempt number (1-based). */
        val attempt: Int = 1,
        /** Why a stopping state was entered. */
        val stopReason: StopReason? = null,
        /** The failure the job carries. */
        val failure: JobFailure? = null,
    ) : Transition {
        /** True when this entry must purge the run dir. */
        val purge: Boolean get() = effects.any { it is TransitionEffect.PurgeRunDir }

        /** True when [to] settles. */
        val settled: Boolean get() = JobSettlement.isSettled(to, parkedReason?.wire)
    }

    /**
     * The transition is not allowed; [reason] says why.
     */
    data class Illegal(val reason: String) : Transition
}
