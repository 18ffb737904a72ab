package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Error token for a failure that is not a [TrainingException]. */
const val UNEXPECTED_ERROR = "unexpected_error"

/** Map any thrown value to a [JobFailure], keeping a usable message. */
fun failureOf(e: Throwable): JobFailure = when (e) {
    is TrainingException -> e.toFailure()
    else -> JobFailure(
        code = UNEXPECTED_ERROR,
        // Never leave the failure message blank — fall back to the
        // exception type so the job card always explains what happened.
        message = e.message ?: e::class.simpleName ?: "unexpected error",
        retryable = true,
        hint = "Try again; if it keeps failing, the app log (Logs & Diagnostics) has the details.",
    )
}

/**
 * Owns the job monitor: the host's job list, the opened job's detail and
 * follow, and job mutations.
 *
 * Every controller call runs on [scope], by default a single-parallelism
 * dispatcher, so list watching, following and mutations never run in
 * parallel against one controller.
 */
class TrainingJobsViewModel(
    internal val controllerFor: (TrainingHost) -> TrainingController,
    initialHost: TrainingHost,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
    /** Job-list poll interval for a remote host (ms). */
    internal val remotePollMillis: Long = REMOTE_POLL_MILLIS,
) {

    internal val _state = MutableStateFlow(JobsUiState(host = initialHost))
    val state: StateFlow<JobsUiState> = _state.asStateFlow()

    /** Controller for the current host. */
    private val controller: TrainingController
        get() = controllerFor(_state.value.host)

    /**
     * These fields are touched only from coroutines on scope, so with the default
     * single-parallelism dispatcher they need no locking.
     */
    private var hostJob: Job? = null
    private var followJob: Job? = null
    internal var followingId: String? = null

    init {
        selectHost(initialHost)
    }

    fun selectHost(host: TrainingHost) {
        scope.launch {
            // Reselecting the same host is a no-op only while its watch is live. A finished or
            // failed watch is restarted.
            if (_state.value.host == host && hostJob?.isActive == true) return@launch
            hostJob?.cancel()
            stopFollowing()
            val filter = _state.value.filter
            // A host switch drops the selection, list and errors, keeping only the filter.
            _state.value = JobsUiState(host = host, filter = filter, loading = true)
            hostJob = launch { selectHostBody(host, this) }
        }
    }

    fun setFilter(filter: JobListFilter) {
        // The filter is kept only in state; no reload is made. selectHost carries it across hosts.
        _state.update { it.copy(filter = filter) }
    }

    // ── list refresh ──────────────────────────────────────────────────────

    fun refresh() {
        scope.launch { refresh(_state.value.host) }
    }

    internal suspend fun refresh(host: TrainingHost) {
        try {
            val rows = controllerFor(host).list(
                JobFilter(limit = 200),
            )
            onJobs(host, rows)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            _state.update {
                // A failure is shown only if the user is still on the host it came from.
                if (it.host == host) {
                    it.copy(loading = false, hostError = failureOf(failure))
                } else {
                    it
                }
            }
        }
    }

    internal fun onJobs(host: TrainingHost, rows: List<TrainingJobSummary>) {
        val s = _state.value
        // The selection is read from the state before the update, which is fine because both run
        // on scope.
        if (s.host != host) return
        _state.update { it.copy(jobs = rows, loading = false, hostError = null) }

        // An opened job that is still running is followed again when
        // nothing follows it.
        val selected = s.selectedJobId ?: return
        val summary = rows.firstOrNull { it.id == selected } ?: return
        if (summary.settled) return
        // followingId is cleared by stopFollowing and when the followed job's snapshot stream ends.
        if (followingId == null) follow(selected)
    }

    // ── job detail + follow ───────────────────────────────────────────────

    fun openJob(jobId: String) {
        scope.launch {
            // A job switch drops the previous job's compare outcomes.
            _state.update {
                it.copy(
                    selectedJobId = jobId,
                    detail = null,
                    facts = JobFacts(),
                    compareSamples = emptyList(),
                    detailError = null,
                    actionError = null,
                    notice = null,
                )
            }
            loadDetail(jobId)
            follow(jobId)
        }
    }

    fun closeJob() {
        scope.launch {
            stopFollowing()
            _state.update {
                it.copy(
                    selectedJobId = null,
                    detail = null,
                    facts = JobFacts(),
                    compareSamples = emptyList(),
                    detailError = null,
                )
            }
        }
    }

    /**
     * For an eval job, gathers this job's test samples from every model
     * variant named in its snapshot into the compare rows.
     */
    internal suspend fun loadCompareSamples(jobId: String, snapshot: JobSnapshot?) {
        if (snapshot == null) return
        val summary = snapshot.summary
        if (summary?.kind != JobKind.EVAL) {
            return
        }
        // Query each variant present in this snapshot and keep only the
        // samples that belong to this job; a failed query yields no rows.
        val variants = snapshot.samples.map { it.variant }.filter { it.isNotBlank() }.distinct()
        val ctrl = controller
        val rows = buildList {
            for (variant in variants) {
                val inVariant = try {
                    ctrl.feedback(variant)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // One failing variant leaves the other variants' rows intact.
                    emptyList()
                }
                    .filter { it.jobId == jobId }
                addAll(inVariant)
            }
        }
        _state.update {
            // The rows are dropped if another job was opened while the queries ran.
            if (it.selectedJobId == jobId) it.copy(compareSamples = rows) else it
        }
    }

    internal fun loadDetail(jobId: String) {
        scope.launch {
            try {
                val detail = controller.get(jobId)
                _state.update { s ->
                    if (s.selectedJobId != jobId) s
                    else when (detail) {
                        // get returning null means the job is gone from this host, not a transport
                        // failure.
                        null -> s.copy(
                            detailError = FailureCodes.failure(
                                "job_not_found",
                                "No job $jobId on this host.",
                            ),
                        )
                        else -> s.copy(detail = detail)
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                _state.update {
                    if (it.selectedJobId == jobId) it.copy(detailError = failureOf(failure)) else it
                }
            }
        }
    }

    // ── follow ────────────────────────────────────────────────────────────

    private fun follow(jobId: String) {
        followJob?.cancel()
        followingId = jobId
        // Facts restart empty each time a follow begins, including re-follows after an action.
        _state.update { if (it.selectedJobId == jobId) it.copy(facts = JobFacts(), following = true) else it }

        // Captured once, so a host switch mid-follow cannot redirect this loop's calls to another
        // host. selectHost cancels the loop anyway.
        val controller = controller
        followJob = scope.launch { FollowJob(controller, jobId, this@TrainingJobsViewModel).invoke(this) }
    }

    private fun stopFollowing() {
        followJob?.cancel()
        followJob = null
        followingId = null
        _state.update { it.copy(following = false) }
    }

    // ── mutations ─────────────────────────────────────────────────────────

    fun cancel(mode: StopMode) = action("cancel", block = CancelAction(mode))

    fun resume(overrides: ResumeOverrides? = null) = action("resume", refollow = true, block = ResumeAction(overrides))

    fun retryExport() = action("retry_export", refollow = true) { ctrl, id ->
        "Re-running the export — the job is ${ctrl.retryExport(id).state.wire}."
    }

    fun retryRegistration() = action("retry_registration", refollow = true) { ctrl, id ->
        "Registration retried — the job is ${ctrl.retryRegistration(id).wire}."
    }

    fun delete() = action("delete", block = DeleteAction())

    /** Records the sample's rating as feedback. */
    fun rate(sample: ModelTestSample) = action("rate", block = RateAction(sample))

    /** Starts a compare job and opens it once it has started. */
    fun compare(request: CompareRequest) {
        scope.launch {
            // Shares the busy flag with action, so a compare cannot start during a mutation.
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = "compare", actionError = null, notice = null) }
            val result = try {
                Result.success(controller.compare(request))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Result.failure<StartResult>(failure)
            }
            result.fold(
                onSuccess = { started ->
                    _state.update { it.copy(busy = null) }
                    refresh(_state.value.host)
                    openJob(started.jobId)
                },
                onFailure = { failure ->
                    _state.update { it.copy(busy = null, actionError = failureOf(failure)) }
                },
            )
        }
    }

    fun dismissNotice() {
        _state.update { it.copy(actionError = null, notice = null) }
    }

    /** Runs one mutation on the selected job; reloads the list and detail straight after it. */
    private fun action(
        name: String,
        refollow: Boolean = false,
        block: ViewModelAction,
    ) {
        scope.launch {
            // Without an opened job, the mutation does nothing and sets no busy flag.
            val id = _state.value.selectedJobId ?: return@launch
            // Only one mutation runs at a time. A request made while busy is dropped, not queued.
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = name, actionError = null, notice = null) }
            try {
                val message = block(controller, id)
                _state.update { it.copy(busy = null, notice = message) }
                // The list and detail are reloaded after every successful mutation. loadDetail
                // runs as its own coroutine after this one yields.
                refresh(_state.value.host)
                loadDetail(id)
                // Pick the follow back up when asked.
                if (refollow) follow(id)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                _state.update { it.copy(busy = null, actionError = failureOf(failure)) }
            }
        }
    }

    fun close() {
        // After this, launches on scope never run, so every public call becomes a no-op apart from
        // setFilter and dismissNotice.
        scope.cancel()
    }

    companion object {
        /** Default job-list poll interval for a remote host (ms). */
        const val REMOTE_POLL_MILLIS = 5000L
    }
}
