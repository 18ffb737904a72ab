package com.seldaro.ai.training

/**
 * Something that happened to a job.
 */
sealed interface JobSignal {
    /** The job was submitted. */
    data object Submit : JobSignal

    /** Cancel the job; [mode] says how it stops. */
    data class Cancel(val mode: StopMode = StopMode.CHECKPOINT) : JobSignal

    /** Admission failed with [code] and an optional [message]. */
    data class AdmissionFailed(val code: String, val message: String? = null) : JobSignal

    /** The job was dequeued. */
    data object Dequeue : JobSignal

    /** The session handshake succeeded, optionally naming the first phase. */
    data class HelloOk(val firstPhase: String? = null) : JobSignal

    /** The start failed with [code] and an optional [message]. */
    data class StartFailed(val code: String, val message: String? = null) : JobSignal

    /** The job entered the phase [name]. */
    data class Phase(val name: String) : JobSignal

    /** The job stalled. */
    data object Stall : JobSignal

    /** The job finished with [status], and optionally a [code] and [message]. */
    data class Done(
        val status: DoneStatus,
        val code: String? = null,
        val message: String? = null,
    ) : JobSignal

    /** The job exited without ever reporting done. */
    data class ExitWithoutDone(val code: String, val message: String? = null) : JobSignal

    /** The cancel grace window expired. */
    data object GraceExpired : JobSignal

    /** Registration succeeded. */
    data object RegisterOk : JobSignal

    /** Registration failed with [code] and an optional [message]. */
    data class RegisterFailed(val code: String, val message: String? = null) : JobSignal

    /** Retry the registration. */
    data object RetryRegistration : JobSignal

    /** Retry the export. */
    data object RetryExport : JobSignal

    /** The job's owner was lost. */
    data object OwnerLost : JobSignal

    /** The job is resumed automatically. */
    data object AutoResume : JobSignal

    /** An automatic resume was declined for [reason]. */
    data class AutoResumeDeclined(val reason: ParkedReason) : JobSignal

    /** Resume the job, optionally with [overrides]. */
    data class Resume(val overrides: ResumeOverrides? = null) : JobSignal

    /** Delete the job. */
    data object Delete : JobSignal
}
