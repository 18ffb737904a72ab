package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.RatingMark
import com.seldaro.ai.training.RegistrationOutcome
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingControllerFailureException
import com.seldaro.ai.training.TrainingJobSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the job monitor: the host's job list, the opened job's detail and
 * follow, and job mutations.
 *
 * Every controller call runs on [scope], by default a single-parallelism
 * dispatcher, so list watching, following and mutations never run in
 * parallel against one controller.
 */
class TrainingJobsViewModel(
    private val controllerFor: (TrainingHost) -> TrainingController,
    initialHost: TrainingHost,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
    /** Remote snapshot-follow poll interval (ms). */
    private val remotePollMillis: Long = REMOTE_POLL_MILLIS,
) {

    private val _state = MutableStateFlow(JobsUiState(host = initialHost))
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
    private var followingId: String? = null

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
            _state.value = JobsUiState(host = host, filter = filter, loadingHost = true)
            hostJob = launch {
                controllerFor(host).jobListEvents(JobFilter(limit = 200)).collect { change ->
                    if (_state.value.host != host) return@collect
                    onJobs(host, change.jobs)
                }
            }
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

    private suspend fun refresh(host: TrainingHost) {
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
                    it.copy(loadingHost = false, loadError = failureOf(failure))
                } else {
                    it
                }
            }
        }
    }

    private fun onJobs(host: TrainingHost, rows: List<TrainingJobSummary>) {
        val s = _state.value
        // The selection is read from the state before the update, which is fine because both run
        // on scope.
        if (s.host != host) return
        _state.update { it.copy(jobs = rows, loadingHost = false, loadError = null) }

        // An opened job that is still running is followed again when
        // nothing follows it.
        val selected = s.selectedJobId ?: return
        val summary = rows.firstOrNull { it.id == selected } ?: return
        if (summary.settled) return
        // followingId is cleared only by stopFollowing, so a follow loop that ended on its own
        // (settled or missing job) leaves it set and blocks this re-follow until the job is
        // reopened or an action re-follows it.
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
                    detailLoading = null,
                    facts = JobFacts(),
                    compareSamples = emptyList(),
                    detailError = null,
                    error = null,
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
                    detailLoading = null,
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
    private suspend fun loadCompareSamples(jobId: String, snapshot: JobSnapshot?) {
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

    private fun loadDetail(jobId: String) {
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
        followJob = scope.launch {
            // Poll the job's snapshot until it settles, disappears or the
            // follow is stopped.
            while (true) {
                // Any failed snapshot call counts as null, so it is reported as job_not_found and
                // ends the follow.
                val snapshot = runCatching { controller.snapshot(jobId) }.getOrNull()
                if (_state.value.selectedJobId != jobId) return@launch
                if (snapshot == null) {
                    _state.update { s ->
                        if (s.selectedJobId != jobId) s
                        else s.copy(
                            detailError = FailureCodes.failure(
                                "job_not_found",
                                "No job $jobId on this host.",
                            ),
                        )
                    }
                }
                loadCompareSamples(jobId, snapshot)
                // Ends on a settled or vanished job, or once stopFollowing has cleared
                // followingId. Compare samples are still loaded for that last snapshot.
                if (snapshot == null || snapshot.isSettled || followingId == null) return@launch
                // With the default 5000 ms, a followed job costs one snapshot call plus one
                // feedback call per variant every 5 s.
                delay(remotePollMillis)
            }
        }
    }

    private fun stopFollowing() {
        followJob?.cancel()
        followJob = null
        followingId = null
        _state.update { it.copy(following = false) }
    }

    // ── mutations ─────────────────────────────────────────────────────────

    fun cancel(mode: StopMode) = action("cancel") { ctrl, id ->
        val outcome = ctrl.cancel(id, mode)
        if (outcome.ok) {
            (if (mode == StopMode.FORCE) "Force-cancelled." else "Stopping after this iteration…") +
                "\nWatch the monitor — lifecycle lines stream above."
        } else {
            "Cancel was not acknowledged (${outcome.status})."
        }
    }

    fun resume(overrides: ResumeOverrides? = null) = action("resume", refollow = true) { ctrl, id ->
        val outcome = ctrl.resume(id, overrides)
        if (outcome.ok) {
            "Resuming from ${outcome.resumeFrom ?: "iteration 0"}."
        } else {
            "Resume was not acknowledged (${outcome.status})."
        }
    }

    fun retryExport() = action("retry_export", refollow = true) { ctrl, id ->
        val outcome = ctrl.retryExport(id)
        if (outcome.ok) {
            "Re-running the export (${outcome.status})."
        } else {
            "Retry not accepted (${outcome.status})."
        }
    }

    fun retryRegistration() = action("retry_registration", refollow = true) { ctrl, id ->
        when (val outcome: RegistrationOutcome = ctrl.retryRegistration(id)) {
            is RegistrationOutcome.Succeeded ->
                "Registered ${outcome.outputModelRef} (auto-activation ${outcome.activationDisposition})."
            is RegistrationOutcome.Failed ->
                "Registration failed (${outcome.registrationStatus}): ${outcome.safeError ?: "see the job state."}"
        }
    }

    fun delete() = action("delete") { ctrl, id ->
        val outcome = ctrl.delete(id)
        if (outcome.ok) {
            "Deleted."
        } else {
            "Delete not acknowledged (${outcome.status})."
        }
    }

    /**
     * Saves the sample's own rating, or, when it has none, rates every
     * still-unrated sample of its variant with five stars one by one.
     */
    fun rate(sample: ModelTestSample) = action("rate") { ctrl, id ->
        if (sample.rating != null) {
            val outcome = ctrl.rate(id, listOf(RatingMark(sample.sampleManifestId, sample.rating)))
            // Zero marks means no pending prompt matched the sample.
            if (outcome.marked <= 0) {
                "Rating did not land (no matching pending feedback prompt)."
            } else {
                "Saved the rating. The next training run on ${sample.variant} " +
                    "will draw on it."
            }
        } else {
            val variant = sample.variant
            // Only unrated samples are marked, so repeated presses never overwrite an existing
            // rating.
            val pending = ctrl.feedback(variant).filter { it.rating == null }
            if (pending.isEmpty()) {
                "Nothing left to rate for $variant."
            } else {
                pending.forEachIndexed { index, sample ->
                    val mark = RatingMark(sample.sampleManifestId, 5)
                    val outcome = ctrl.rate(id, listOf(mark))
                    // Each call carries one mark, so any count other than 1 aborts the batch. The
                    // throw reaches action's catch as an error while earlier marks stay saved.
                    // index is the number already saved: with 3 pending and a failure on the
                    // third, it reads "on 2 of 3". Pressing again re-reads only unrated samples.
                    if (outcome.marked != 1) {
                        throw TrainingControllerFailureException(
                            FailureCodes.failure(
                                FailureCodes.INVALID_REQUEST,
                                "Marked 5 stars on ${index} of ${pending.size} answers " +
                                    "before the app stopped. Press button again to rate the rest.",
                            ),
                        )
                    }
                }
                val count = pending.size
                "Saved $count ${if (count == 1) "rating" else "ratings"}. " +
                    "The next training run on $variant will draw on them."
            }
        }
    }

    /** Starts a compare job and opens it once it has started. */
    fun compare(request: CompareRequest) {
        scope.launch {
            // Shares the busy flag with action, so a compare cannot start during a mutation.
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = "compare", error = null, notice = null) }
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
                    _state.update { it.copy(busy = null, error = failureOf(failure)) }
                },
            )
        }
    }

    fun dismissNotice() {
        _state.update { it.copy(error = null, notice = null) }
    }

    /** Runs one mutation on the selected job; reloads the list and detail straight after it. */
    private fun action(
        name: String,
        refollow: Boolean = false,
        block: suspend (TrainingController, String) -> String,
    ) {
        scope.launch {
            // Without an opened job, the mutation does nothing and sets no busy flag.
            val id = _state.value.selectedJobId ?: return@launch
            // Only one mutation runs at a time. A request made while busy is dropped, not queued.
            if (_state.value.busy != null) return@launch
            _state.update { it.copy(busy = name, error = null, notice = null) }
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
                _state.update { it.copy(busy = null, error = failureOf(failure)) }
            }
        }
    }

    fun close() {
        // After this, launches on scope never run, so every public call becomes a no-op apart from
        // setFilter and dismissNotice.
        scope.cancel()
    }

    companion object {
        /** Default snapshot-follow poll interval (ms). */
        const val REMOTE_POLL_MILLIS = 5000L
    }
}
