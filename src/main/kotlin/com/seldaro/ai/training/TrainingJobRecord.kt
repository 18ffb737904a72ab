/*
 * Holds one training job's stored fields and derives the views other code reads from them:
 * settlement and resumability flags via JobSettlement, an optional failure, a summary and a
 * transition context. transitionContext packs the fields that describe a transition's starting
 * point. applying folds a successful Transition.Ok back into a new record, which includes clearing
 * or keeping failure details and stamping timestamps. All values are immutable, so each change
 * produces a copy.
 */
package com.seldaro.ai.training

/**
 * The typed record of a training job. [toSummary] is the projection that summary views read.
 */
data class TrainingJobRecord(
    val id: String,
    val kind: JobKind,
    val state: JobState,
    val phase: String? = null,
    val name: String = "",
    val specJson: String? = null,
    val specHash: String? = null,
    val specVersion: Int? = null,
    val resolvedHash: String? = null,
    val host: String,
    val backend: String? = null,
    val runtimeProfile: String? = null,
    val runDir: String,
    val attempt: Int = 1,
    val stepsDone: Long = 0,
    val stepsTotal: Long? = null,
    val lastLoss: Double? = null,
    val lastEvalLoss: Double? = null,
    val baselineEvalLoss: Double? = null,
    val etaSeconds: Long? = null,
    val lastSeq: Long = 0,
    val checkpointPath: String? = null,
    val resumeFidelity: ResumeFidelity? = null,
    val stopReason: StopReason? = null,
    val parkedReason: ParkedReason? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val failureHint: String? = null,
    val failureRetryable: Boolean? = null,
    val outputModelIds: List<String> = emptyList(),
    val parentJobId: String? = null,
    val parentModelId: String? = null,
    val submittedBy: String = "ui",
    val idempotencyKey: String? = null,
    val priority: Int = 0,
    val createdAt: Long,
    val startedAt: Long? = null,
    val updatedAt: Long,
    val finishedAt: Long? = null,
    val purgedAt: Long? = null,
) {
    val hasCheckpoint: Boolean get() = checkpointPath != null
    /**
     * The parked reason is passed in its wire form, and is null when the job is not parked.
     */
    val settled: Boolean get() = JobSettlement.isSettled(state, parkedReason?.wire)
    /**
     * A null failureRetryable counts as not retryable here and in failure() and transitionContext.
     */
    val resumable: Boolean
        get() = JobSettlement.isResumable(state, failureRetryable == true, hasCheckpoint)

    fun failure(): JobFailure? {
        // A failure exists only when failureCode is set. A missing message falls back to the code,
        // so code "X" with no message reports message "X".
        val code = failureCode ?: return null
        return JobFailure(
            code = code,
            message = failureMessage ?: code,
            retryable = failureRetryable == true,
            resumable = resumable,
            hint = failureHint,
            checkpoint = checkpointPath,
        )
    }

    fun toSummary(): TrainingJobSummary = TrainingJobSummary(
        id = id,
        kind = kind,
        name = name,
        state = state,
        phase = phase,
        attempt = attempt,
        stepsDone = stepsDone,
        stepsTotal = stepsTotal,
        lastLoss = lastLoss,
        lastEvalLoss = lastEvalLoss,
        baselineEvalLoss = baselineEvalLoss,
        etaSeconds = etaSeconds,
        backend = backend,
        host = host,
        specHash = specHash,
        resumeFidelity = resumeFidelity,
        resumable = resumable,
        parkedReason = parkedReason?.wire,
        failure = failure(),
        outputModelIds = outputModelIds,
        submittedBy = submittedBy,
        createdAt = createdAt,
        startedAt = startedAt,
        finishedAt = finishedAt,
    )

    /**
     * longLivedOwner defaults to true. purged is true exactly when purgedAt has been stamped.
     */
    fun transitionContext(longLivedOwner: Boolean = true): TransitionContext = TransitionContext(
        kind = kind,
        attempt = attempt,
        phase = phase,
        stopReason = stopReason,
        hasCheckpoint = hasCheckpoint,
        failureCode = failureCode,
        failureRetryable = failureRetryable == true,
        parkedReason = parkedReason,
        purged = purgedAt != null,
        longLivedOwner = longLivedOwner,
    )

    /** Returns a copy with a transition-engine [Transition.Ok] applied to these fields. */
    fun applying(ok: Transition.Ok, nowMillis: Long): TrainingJobRecord {
        val f = ok.failure
        // Only FAILED and INTERRUPTED targets keep failure fields. Every other target clears all
        // four to null.
        val keepsFailure = ok.to == JobState.FAILED || ok.to == JobState.INTERRUPTED
        // This is judged on the target state and parked reason, not on the current ones.
        val settledAfter = JobSettlement.isSettled(ok.to, ok.parkedReason?.wire)
        // Each kept failure field prefers the transition's value and falls back to the stored one.
        // startedAt is set only on the first move into STARTING.
        return copy(
            state = ok.to,
            phase = ok.phase,
            attempt = ok.attempt,
            stopReason = ok.stopReason,
            parkedReason = ok.parkedReason,
            failureCode = if (keepsFailure) (f?.code ?: failureCode) else null,
            failureMessage = if (keepsFailure) (f?.message ?: failureMessage) else null,
            failureHint = if (keepsFailure) (f?.hint ?: failureHint) else null,
            failureRetryable = if (keepsFailure) (f?.retryable ?: failureRetryable) else null,
            startedAt = if (ok.to == JobState.STARTING && startedAt == null) nowMillis else startedAt,
            updatedAt = nowMillis,
            finishedAt = when {
                // An unsettled target clears finishedAt, so a resumed job loses its finish time.
                !settledAfter -> null
                // A state change into a settled state, or settling from an unsettled one, stamps
                // now. A settled FAILED record finished at 1000 that stays FAILED at 2000 keeps
                // 1000.
                ok.to != state || !settled -> nowMillis
                else -> finishedAt ?: nowMillis
            },
            purgedAt = if (ok.purge) nowMillis else purgedAt,
        )
    }
}
