/*
 * Records one job attempt's process ids, resume source, ingest offset and exit outcome, and toInfo
 * projects a reduced view.
 */
package com.seldaro.ai.training

/** One execution attempt's timeline + control state. */
data class TrainingAttemptRecord(
    val jobId: String,
    val attempt: Int,
    val rootPid: Long? = null,
    val rootStartedAt: Long? = null,
    val workerPid: Long? = null,
    val resumedFrom: String? = null,
    val resumeFidelity: ResumeFidelity? = null,
    val ingestOffset: Long = 0,
    val exitCode: Int? = null,
    val exitSignal: Int? = null,
    val endState: JobState? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
) {
    /**
     * Omits pids, ingest offset and exit signal; endState becomes its wire value, or null when
     * unset.
     */
    fun toInfo() = JobAttemptInfo(
        attempt = attempt, startedAt = startedAt, endedAt = endedAt,
        endState = endState?.wire, resumedFrom = resumedFrom,
        resumeFidelity = resumeFidelity, exitCode = exitCode,
    )
}
