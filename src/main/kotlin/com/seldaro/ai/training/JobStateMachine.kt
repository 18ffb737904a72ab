package com.seldaro.ai.training

/**
 * The single-writer transition table for training jobs. Callers must go through
 * [transition] and must never invent their own transitions.
 *
 * [transition] is a pure function: it does no IO and yields **effects** for the
 * caller to perform, in order. [apply] feeds a signal to a record and returns the
 * advanced record together with the transition.
 */
object JobStateMachine {

    // -----------------------------------------------------------------------
    // Submission

    /**
     * Starts a freshly-submitted job in QUEUED; train and export jobs also
     * write their job input before the queued event.
     */
    fun submit(kind: JobKind = JobKind.TRAIN): Transition.Ok {
        val effects = buildList {
            // Effects run in list order, so the job input exists before the queued event announces
            // the job.
            if (kind == JobKind.TRAIN || kind == JobKind.EXPORT) add(TransitionEffect.WriteJobInput)
            add(TransitionEffect.EmitQueued(null))
        }
        // Every new job starts at attempt 1 in the "waiting" phase. Retries and resumes count up
        // from here.
        return Transition.Ok(to = JobState.QUEUED, phase = "waiting", effects = effects, attempt = 1)
    }

    // -----------------------------------------------------------------------
    // Transitions — one branch per legal (state, signal) pair.

    fun transition(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition = when (signal) {
        // Creation has no "from" state, so Submit is always refused here.
        JobSignal.Submit -> illegal(from, signal, "submit creates a job; use JobStateMachine.submit")

        is JobSignal.Cancel -> cancel(from, signal, ctx)

        is JobSignal.AdmissionFailed -> when (from) {
            JobState.QUEUED -> failed(from, ctx, FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint))
            else -> illegal(from, signal)
        }
        // The phase is cleared on leaving the queue. Spawn follows the state event.
        JobSignal.Dequeue -> when (from) {
            JobState.QUEUED -> step(
                from, JobState.STARTING, ctx, phase = null,
                extra = listOf(TransitionEffect.Spawn),
            )
            else -> illegal(from, signal)
        }
        is JobSignal.HelloOk -> when (from) {
            // When the trainer names no first phase, the kind's default first phase is used.
            JobState.STARTING -> step(from, JobState.RUNNING, ctx, phase = signal.firstPhase ?: JobPhases.first(ctx.kind))
            else -> illegal(from, signal)
        }
        // A failed handshake fails the job and kills the process tree.
        is JobSignal.StartFailed -> when (from) {
            JobState.STARTING -> failed(
                from, ctx,
                FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint),
                extra = listOf(TransitionEffect.TreeKill),
            )
            else -> illegal(from, signal)
        }
        is JobSignal.Phase -> phase(from, signal, ctx)

        // Stall is only accepted while running. A job that is already stopping keeps its original
        // stop reason.
        JobSignal.Stall -> when (from) {
            // A stalled run is asked to stop with a checkpoint.
            JobState.RUNNING -> stopping(from, ctx, StopReason.STALLED, StopMode.CHECKPOINT)
            else -> illegal(from, signal)
        }

        is JobSignal.Done -> done(from, signal, ctx)
        is JobSignal.ExitWithoutDone -> exitWithoutDone(from, signal, ctx)

        // The grace expired and the trainer was killed: the outcome follows the
        // reason the stop was requested for.
        JobSignal.GraceExpired -> when (from) {
            // Killing the process tree is listed with the warning, but step moves the warning
            // ahead of the state events.
            JobState.STOPPING -> byStopReason(
                from, ctx,
                extra = listOf(
                    TransitionEffect.TreeKill,
                    TransitionEffect.EmitWarning(
                        code = "cancel_escalated",
                        message = "the trainer did not stop within its grace period and was killed",
                    ),
                ),
            )
            else -> illegal(from, signal)
        }

        // Pruning happens only here, after registration succeeds, never on Done alone.
        JobSignal.RegisterOk -> when (from) {
            JobState.FINALIZING -> step(
                from, JobState.SUCCEEDED, ctx, phase = null,
                extra = listOf(TransitionEffect.PruneAfterSuccess),
            )
            else -> illegal(from, signal)
        }
        is JobSignal.RegisterFailed -> when (from) {
            // The message uses the registrar's message when present, else its code. The code is
            // always register_failed so retryRegistration can match it.
            JobState.FINALIZING -> failed(
                from, ctx,
                FailureCodes.failure(
                    "register_failed",
                    "registration failed (${signal.message ?: signal.code})",
                    ctx.hasCheckpoint,
                ),
            )
            else -> illegal(from, signal)
        }
        JobSignal.RetryRegistration -> retryRegistration(from, signal, ctx)
        JobSignal.RetryExport -> retryExport(from, signal, ctx)

        JobSignal.OwnerLost -> ownerLost(from, signal, ctx)
        JobSignal.AutoResume -> autoResume(from, signal, ctx)
        is JobSignal.AutoResumeDeclined -> when {
            // Declining is only meaningful for an interrupted job. Any other state is refused
            // before the parked check.
            from != JobState.INTERRUPTED -> illegal(from, signal)
            // Re-record the (same) interrupted state with the parked reason, so
            // the state event shows why the job will not resume.
            ctx.parkedReason == null -> step(
                from, JobState.INTERRUPTED, ctx, phase = null,
                parked = signal.reason,
                stateReason = signal.reason.wire,
                forceStateEvent = true,
            )
            // Already parked: a second decline is refused.
            else -> illegal(from, signal, "the job is already parked (${ctx.parkedReason?.wire})")
        }
        is JobSignal.Resume -> resume(from, signal, ctx)
        JobSignal.Delete -> delete(from, signal, ctx)
    }

    /** Applies [signal] to [record], returning the advanced record and the transition. */
    fun apply(
        record: TrainingJobRecord,
        signal: JobSignal,
        nowMillis: Long,
        longLivedOwner: Boolean = true,
    ): Pair<TrainingJobRecord, Transition> {
        // An Illegal result returns the record unchanged, and nowMillis is only used when the
        // transition succeeds.
        val result = transition(record.state, signal, record.transitionContext(longLivedOwner))
        return when (result) {
            is Transition.Ok -> record.applying(result, nowMillis) to result
            is Transition.Illegal -> record to result
        }
    }

    // -----------------------------------------------------------------------
    // Cancel & phases

    private fun cancel(from: JobState, signal: JobSignal.Cancel, ctx: TransitionContext): Transition = when (from) {
        // No trainer is running: cancel at once.
        JobState.QUEUED, JobState.INTERRUPTED -> step(from, JobState.CANCELLED, ctx, phase = null, stateReason = StopReason.USER.wire)
        // A starting or running job is asked to stop instead of being cancelled at once. The
        // outcome comes later from Done, GraceExpired or ExitWithoutDone.
        JobState.STARTING, JobState.RUNNING -> stopping(from, ctx, StopReason.USER, signal.mode)
        // A second cancel re-requests the stop with the given mode and marks it
        // as a user stop.
        JobState.STOPPING -> Transition.Ok(
            to = JobState.STOPPING,
            phase = ctx.phase,
            effects = listOf(TransitionEffect.RequestStop(signal.mode, StopReason.USER)),
            attempt = ctx.attempt,
            stopReason = StopReason.USER,
        )
        // Registration in progress cannot be interrupted.
        JobState.FINALIZING -> illegal(from, signal, "registration is in progress and cannot be cancelled")
        // This when has no else, so adding a JobState value fails compilation until it is handled
        // here.
        JobState.SUCCEEDED, JobState.FAILED, JobState.CANCELLED ->
            illegal(from, signal, "the job is already settled")
    }

    private fun phase(from: JobState, signal: JobSignal.Phase, ctx: TransitionContext): Transition = when (from) {
        // Before the trainer starts only queue phases are accepted.
        JobState.QUEUED -> if (signal.name in JobPhases.QUEUED_PHASES) {
            // to equals from, so there is no state event. Only the queued event with the new phase
            // is emitted.
            Transition.Ok(
                to = JobState.QUEUED,
                phase = signal.name,
                effects = listOf(TransitionEffect.EmitQueued(reason = signal.name)),
                attempt = ctx.attempt,
            )
        } else {
            illegal(from, signal, "'${signal.name}' is not a queue phase")
        }
        // A running or stopping job just records the new phase.
        JobState.RUNNING, JobState.STOPPING ->
            Transition.Ok(to = from, phase = signal.name, attempt = ctx.attempt, stopReason = ctx.stopReason)
        else -> illegal(from, signal)
    }

    // -----------------------------------------------------------------------
    // done / exit-without-done

    /**
     * The success outcome routes through FINALIZING; pruning runs only after
     * RegisterOk.
     */
    private fun done(from: JobState, signal: JobSignal.Done, ctx: TransitionContext): Transition {
        val code = signal.code
        return when (from) {
            JobState.STARTING, JobState.RUNNING -> when (signal.status) {
                DoneStatus.SUCCEEDED -> finalizing(from, ctx)
                // A failure without a code is recorded as trainer_crashed.
                DoneStatus.FAILED -> failed(from, ctx, FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint))
                // Cancelled with no stop in flight: the code decides — an
                // interrupting code → interrupted, own stop request → cancelled,
                // anything else → a failure.
                DoneStatus.CANCELLED -> when {
                    // The !! relies on a null code never matching INTERRUPTING_CODES.
                    code in FailureCodes.INTERRUPTING_CODES ->
                        interrupted(from, ctx, FailureCodes.failure(code!!, signal.message, ctx.hasCheckpoint))
                    code == "stop_requested" ->
                        step(from, JobState.CANCELLED, ctx, phase = null, stateReason = StopReason.USER.wire)
                    else -> failed(from, ctx, FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint))
                }
            }
            JobState.STOPPING -> when (signal.status) {
                DoneStatus.SUCCEEDED -> finalizing(from, ctx)
                DoneStatus.FAILED -> failed(from, ctx, FailureCodes.failure(code ?: "trainer_crashed", signal.message, ctx.hasCheckpoint))
                // A stop in flight decides the cancelled outcome by its reason. A run that still
                // reports success goes on to registration.
                DoneStatus.CANCELLED -> byStopReason(from, ctx)
            }
            else -> illegal(from, signal)
        }
    }

    private fun exitWithoutDone(from: JobState, signal: JobSignal.ExitWithoutDone, ctx: TransitionContext): Transition = when (from) {
        JobState.STARTING, JobState.RUNNING -> failed(
            from, ctx,
            FailureCodes.failure(signal.code, signal.message, ctx.hasCheckpoint),
            extra = listOf(TransitionEffect.TreeKill),
        )
        // The warning carries the trainer's exit code, with a fallback message when it gives none.
        // step moves the warning ahead of the state events.
        JobState.STOPPING -> byStopReason(
            from, ctx,
            extra = listOf(
                TransitionEffect.TreeKill,
                TransitionEffect.EmitWarning(
                    code = signal.code,
                    message = signal.message ?: "the trainer exited without a done line while stopping",
                ),
            ),
        )
        else -> illegal(from, signal)
    }

    // -----------------------------------------------------------------------
    // Registration / export retries and resume.

    private fun retryRegistration(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition = when {
        // Only the failure code decides eligibility. Any other failure, even a retryable one, is
        // refused here.
        from != JobState.FAILED || ctx.failureCode != "register_failed" ->
            illegal(from, signal, "only a job that FAILED with register_failed can retry registration")
        ctx.purged -> illegal(from, signal, "the run directory was deleted")
        // In-place, no worker: reopen to FINALIZING and register again.
        else -> step(
            from, JobState.FINALIZING, ctx, phase = null,
            reopen = ResumeAction.RETRY_REGISTRATION,
            stateReason = ResumeAction.RETRY_REGISTRATION.wire,
            extra = listOf(TransitionEffect.Register),
        )
    }

    private fun retryExport(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition = when {
        from != JobState.FAILED || !FailureCodes.isExportRetryable(ctx.failureCode) ->
            illegal(from, signal, "only a job that FAILED in export (export_*, gguf_*, quantize_failed) can retry export")
        ctx.purged -> illegal(from, signal, "the run directory was deleted")
        // Queue a new attempt that only runs the export again.
        else -> {
            // The retry is a new attempt: for example, attempt 2 queues attempt 3. The export-only
            // flag skips training.
            val attempt = ctx.attempt + 1
            step(
                from, JobState.QUEUED, ctx, phase = "waiting", attempt = attempt,
                reopen = ResumeAction.RETRY_EXPORT,
                stateReason = ResumeAction.RETRY_EXPORT.wire,
                extra = listOf(
                    TransitionEffect.EmitQueued(reason = ResumeAction.RETRY_EXPORT.wire),
                    TransitionEffect.ScheduleAttempt(attempt = attempt, resumeFromCheckpoint = false, export = true, overrides = null),
                ),
            )
        }
    }

    /**
     * The owner died: a starting, running or stopping job becomes INTERRUPTED;
     * a FINALIZING job keeps its state and registers again.
     */
    private fun ownerLost(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition = when (from) {
        JobState.STARTING, JobState.RUNNING, JobState.STOPPING -> interrupted(
            from, ctx,
            FailureCodes.failure("supervisor_lost", "the owner stopped while the job was ${from.wire}", ctx.hasCheckpoint),
        )
        // No state change: registration runs again from FINALIZING.
        JobState.FINALIZING -> Transition.Ok(
            to = JobState.FINALIZING, phase = ctx.phase,
            effects = listOf(TransitionEffect.Register),
            attempt = ctx.attempt,
        )
        else -> illegal(from, signal)
    }

    private fun autoResume(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition = when {
        from != JobState.INTERRUPTED -> illegal(from, signal)
        // Past the null check, parkedReason is smart-cast, so .wire needs no safe call.
        ctx.parkedReason != null ->
            illegal(from, signal, "the job is parked (${ctx.parkedReason.wire})")
        // Only the long-lived owner resumes interrupted jobs by itself.
        !ctx.longLivedOwner -> illegal(from, signal, "only a long-lived owner (app or serve) auto-resumes")
        !ctx.hasCheckpoint -> illegal(from, signal, "there is no checkpoint to resume from")
        ctx.purged -> illegal(from, signal, "the run directory was deleted")
        else -> {
            val attempt = ctx.attempt + 1
            step(
                from, JobState.QUEUED, ctx, phase = "waiting", attempt = attempt,
                stateReason = "auto_resume",
                extra = listOf(
                    TransitionEffect.EmitQueued(reason = "auto_resume"),
                    TransitionEffect.ScheduleAttempt(attempt = attempt, resumeFromCheckpoint = true, export = false, overrides = null),
                ),
            )
        }
    }

    private fun resume(from: JobState, signal: JobSignal.Resume, ctx: TransitionContext): Transition {
        val allowed = when (from) {
            JobState.INTERRUPTED -> true
            // A failed job needs both a retryable failure and a checkpoint. An interrupted job is
            // always allowed, and a cancelled one only with a checkpoint.
            JobState.FAILED -> ctx.failureRetryable && ctx.hasCheckpoint
            JobState.CANCELLED -> ctx.hasCheckpoint
            else -> false
        }
        return when {
            !allowed -> {
                val why = when (from) {
                    JobState.FAILED -> if (!ctx.failureRetryable) {
                        "the failure (${ctx.failureCode}) is not retryable"
                    } else {
                        "there is no checkpoint to resume from"
                    }
                    JobState.CANCELLED -> "there is no checkpoint to resume from"
                    else -> "only INTERRUPTED, CANCELLED or retryable FAILED jobs can be resumed"
                }
                illegal(from, signal, why)
            }
            // The purge check runs after the state checks, so a job that is not resumable reports
            // that reason first.
            ctx.purged -> illegal(from, signal, "the run directory was deleted")
            else -> {
                val attempt = ctx.attempt + 1
                step(
                    from, JobState.QUEUED, ctx, phase = "waiting", attempt = attempt,
                    reopen = ResumeAction.RESUME,
                    stateReason = ResumeAction.RESUME.wire,
                    extra = listOf(
                        TransitionEffect.EmitQueued(reason = ResumeAction.RESUME.wire),
                        TransitionEffect.ScheduleAttempt(
                            attempt = attempt,
                            // Without a checkpoint the new attempt starts from
                            // the beginning.
                            resumeFromCheckpoint = ctx.hasCheckpoint,
                            export = false,
                            overrides = signal.overrides?.takeIf { !it.isEmpty() },
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Deletes a settled (terminal or parked) job: the state is kept and the run
     * directory is purged unless it is already gone.
     */
    private fun delete(from: JobState, signal: JobSignal, ctx: TransitionContext): Transition {
        // Deletion is gated on the same settlement test step uses, including parked INTERRUPTED
        // jobs.
        if (!JobSettlement.isSettled(from, ctx.parkedReason?.wire)) {
            return illegal(from, signal, "only settled jobs (terminal or parked) can be deleted")
        }
        return Transition.Ok(
            to = from,
            phase = ctx.phase,
            parkedReason = ctx.parkedReason,
            effects = if (ctx.purged) emptyList() else listOf(TransitionEffect.PurgeRunDir),
            attempt = ctx.attempt,
        )
    }

    // -----------------------------------------------------------------------
    // Shared building blocks

    private fun stopping(from: JobState, ctx: TransitionContext, reason: StopReason, mode: StopMode): Transition.Ok =
        step(
            from, JobState.STOPPING, ctx, phase = ctx.phase,
            stopReason = reason,
            stateReason = reason.wire,
            extra = listOf(TransitionEffect.RequestStop(mode = mode, reason = reason)),
        )

    private fun finalizing(from: JobState, ctx: TransitionContext): Transition.Ok =
        step(from, JobState.FINALIZING, ctx, phase = null, extra = listOf(TransitionEffect.Register))

    /**
     * Routes a stopped or killed run by the stop request that preceded it: a
     * user stop → CANCELLED, a stall → FAILED, an owner shutdown → INTERRUPTED.
     * A missing reason counts as a user stop.
     */
    private fun byStopReason(
        from: JobState,
        ctx: TransitionContext,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok = when (ctx.stopReason ?: StopReason.USER) {
        // A null stop reason has already been mapped to USER by the when subject.
        StopReason.USER -> step(
            from, JobState.CANCELLED, ctx, phase = null,
            stateReason = StopReason.USER.wire, extra = extra,
        )
        StopReason.STALLED -> failed(
            from, ctx,
            FailureCodes.failure("stalled", "the job stopped advancing", ctx.hasCheckpoint),
            extra = extra,
        )
        StopReason.OWNER_SHUTDOWN -> interrupted(
            from, ctx,
            FailureCodes.failure("owner_shutdown", "the owner shut down", ctx.hasCheckpoint),
            extra = extra,
        )
    }

    private fun failed(
        from: JobState,
        ctx: TransitionContext,
        failure: JobFailure,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok = step(
        from, JobState.FAILED, ctx, phase = ctx.phase,
        failure = failure, stateReason = failure.code, extra = extra,
    )

    private fun interrupted(
        from: JobState,
        ctx: TransitionContext,
        failure: JobFailure,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok = step(
        from, JobState.INTERRUPTED, ctx, phase = ctx.phase,
        failure = failure, stateReason = failure.code, extra = extra,
    )

    /**
     * Assembles one change step: leading warnings, a reopen event (when leaving
     * a settled state), the state-change event (when the state changes or the
     * event is forced), the end event (when a settled state is newly reached),
     * then the remaining effects.
     */
    private fun step(
        from: JobState,
        to: JobState,
        ctx: TransitionContext,
        phase: String?,
        attempt: Int = ctx.attempt,
        failure: JobFailure? = null,
        stopReason: StopReason? = null,
        parked: ParkedReason? = null,
        reopen: ResumeAction? = null,
        stateReason: String? = null,
        forceStateEvent: Boolean = false,
        extra: List<TransitionEffect> = emptyList(),
    ): Transition.Ok {
        val parkedBefore = ctx.parkedReason
        // The "before" side uses the parked reason already on the context, while the "after" side
        // uses only the parked argument. A step that omits parked therefore clears any parked
        // reason.
        val wasSettled = JobSettlement.isSettled(from, parkedBefore?.wire)
        val isSettledTo = JobSettlement.isSettled(to, parked?.wire)
        // Warnings lead the step so their events land ahead of the state change.
        val (leadingWarnings, trailing) = extra.partition { it is TransitionEffect.EmitWarning }
        val effects = buildList {
            addAll(leadingWarnings)
            if (wasSettled && !isSettledTo) {
                // Leaving a settled state without a reopen action throws IllegalArgumentException
                // instead of returning Illegal, so every caller that can leave a settled state
                // must pass reopen.
                requireNotNull(reopen) { "reopen action missing" }
                add(TransitionEffect.EmitReopened(from, reopen, attempt))
            }
            if (from != to || forceStateEvent) add(TransitionEffect.EmitState(from = from, to = to, phase = phase, reason = stateReason))
            // The end event fires when a settled state is first reached, or on a move between two
            // different settled states. Re-recording the same settled state emits no second end
            // event.
            if (isSettledTo && (!wasSettled || from != to)) {
                add(
                    TransitionEffect.EmitEnd(
                        state = to,
                        attempt = attempt,
                        failure = failure
                            ?: if (to == JobState.INTERRUPTED) currentFailure(ctx) else null,
                        resumable = JobSettlement.isResumable(
                            to,
                            to == JobState.INTERRUPTED || failure?.retryable == true,
                            ctx.hasCheckpoint,
                        ),
                        willAutoResume = false,
                        parkedReason = parked,
                    ),
                )
            }
            addAll(trailing)
        }
        return Transition.Ok(
            to = to,
            phase = phase,
            parkedReason = parked,
            effects = effects,
            attempt = attempt,
            stopReason = stopReason,
            failure = failure,
        )
    }

    private fun currentFailure(ctx: TransitionContext): JobFailure? =
        ctx.failureCode?.let { FailureCodes.failure(it, hasCheckpoint = ctx.hasCheckpoint) }

    private fun illegal(from: JobState, signal: JobSignal, detail: String? = null): Transition.Illegal {
        // simpleName is null for anonymous classes, so a generic name is used instead.
        val name = signal::class.simpleName ?: "signal"
        val base = "$name is not allowed in state ${from.wire}"
        // Produces "<Signal> is not allowed in state <wire>", with ": <detail>" appended when a
        // detail is given.
        return Transition.Illegal(if (detail == null) base else "$base: $detail")
    }
}
