package com.seldaro.ai.training

/** Side effects produced by a job state transition. */
public sealed interface TransitionEffect {

    /**
     * Because the interface is sealed, adding a subtype makes exhaustive when expressions over
     * effects fail to compile until they handle it. Data classes compare by field values, so two
     * equal effects collapse into one in a Set.
     */
    public data class EmitState(
        val from: JobState?,
        val to: JobState,
        val phase: String?,
        val reason: String?,
    ) : TransitionEffect

    public data class EmitQueued(val reason: String?) : TransitionEffect

    /**
     * The type allows resumable to be true while willAutoResume is false.
     */
    public data class EmitEnd(
        val state: JobState,
        val attempt: Int,
        val failure: JobFailure?,
        val resumable: Boolean,
        val willAutoResume: Boolean,
        val parkedReason: ParkedReason?,
    ) : TransitionEffect

    public data class EmitReopened(
        val from: JobState,
        val action: ResumeAction,
        val attempt: Int,
    ) : TransitionEffect

    public data class EmitWarning(val code: String, val message: String) : TransitionEffect

    /** Write the job input. */
    public data object WriteJobInput : TransitionEffect

    /** Start the job process. */
    public data object Spawn : TransitionEffect

    public data class RequestStop(val mode: StopMode, val reason: StopReason) : TransitionEffect

    /** Kill the worker's whole process tree. */
    public data object TreeKill : TransitionEffect

    public data object Register : TransitionEffect

    /** Prune entries after a successful run. */
    public data object PruneAfterSuccess : TransitionEffect

    public data class ScheduleAttempt(
        val attempt: Int,
        val resumeFromCheckpoint: Boolean,
        val export: Boolean,
        val overrides: ResumeOverrides?,
    ) : TransitionEffect

    /** Remove the run directory. */
    public data object PurgeRunDir : TransitionEffect
}
