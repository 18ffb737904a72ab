package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobRecord

/**
 * Helpers return copies of TrainingJobRecord rather than changing the one passed in. The
 * output-list folds drop duplicate ids, so folding the same ids twice leaves the list unchanged.
 */
class JobEngine {
    /** Matches a job left in the interrupted state. */
    private fun isInterrupted(state: JobState): Boolean = state == JobState.INTERRUPTED

    /**
     * True for a queued or interrupted job whose run still has a pending user
     * stop request.
     */
    private fun honourStopRequest(
        engine: JobEngine,
        run: RunDirLayout,
        state: JobState,
    ): Boolean =
        (state == JobState.QUEUED || state == JobState.INTERRUPTED) && engine.userStopRequested(run)

    /** Stamps the submission sequence number onto the record. */
    private fun withSubmitSeq(
        seq: Long,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(seq = seq)

    /**
     * Applies the admitted profile and backend; the record keeps its own backend
     * when admission did not name one.
     */
    private fun admittedRunner(
        admit: AdmissionDecision.Admit,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(
        backend = admit.backend ?: current.backend,
        profile = admit.profile,
    )

    /** Records the resume fidelity reported by the trainer's `Hello`. */
    private fun helloFidelity(
        hello: TrainerEvent.Hello,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(resumeFidelity = hello.resumeFidelity)

    /**
     * STARTING is kept apart from isRunningOrStopping, so progress is not taken as meaningful
     * before the run reaches RUNNING.
     */
    private fun isStarting(state: JobState): Boolean = state == JobState.STARTING

    /** Progress is only meaningful during the active run states. */
    private fun isRunningOrStopping(state: JobState): Boolean =
        state == JobState.RUNNING || state == JobState.STOPPING

    /**
     * Membership comes from JobSupervisor.ACTIVE, so this check changes whenever that set does. It
     * is not limited to RUNNING and STOPPING the way isRunningOrStopping is.
     */
    private fun isActive(state: JobState): Boolean = state in JobSupervisor.ACTIVE

    /** Fold the adapter's minted model ids into the outputs list. */
    private fun ownerOutputs(
        current: TrainingJobRecord,
        succeeded: OwnerOutcome.Succeeded,
    ): TrainingJobRecord = current.copy(
        outputModelIds = (current.outputModelIds + succeeded.outputModelIds).distinct(),
    )

    /** Fold the promoted model ids into the outputs list. */
    private fun finalizeOutputs(
        current: TrainingJobRecord,
        result: PromotionOutcome,
    ): TrainingJobRecord =
        current.copy(outputModelIds = (current.outputModelIds + (result as PromotionOutcome.Ok).modelIds).distinct())

    /**
     * This matches FINALIZING alone, with no neighbouring states.
     */
    private fun isFinalizing(state: JobState): Boolean = state == JobState.FINALIZING

    companion object

    /** Why the engine is holding a job: the phase, the reason and when the hold began. */
    private data class HoldState(
        val phase: String,
        val reason: String,
        val since: Long,
    )
}
