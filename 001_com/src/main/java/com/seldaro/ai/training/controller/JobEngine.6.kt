package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.TrainingJobRecord
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JobEngine(
    private val deps: EngineDeps,
) {
    private val holds = ConcurrentHashMap<String, HoldState>()

    // ── admission hold + capacity provisioning ───────────────────────────────────

    private suspend fun hold(record: TrainingJobRecord, decision: AdmissionDecision.Hold) {
        val now = nowMillis()
        val previous = holds[record.id]
        // Keep the original `since` while the phase stays the same, so the awaiting_memory window
        // counts from the first hold; a phase change restarts the clock.
        val state =
            if (previous != null && previous.phase == decision.phase) previous.copy(reason = decision.reason)
            else HoldState(decision.phase, decision.reason, now)
        holds[record.id] = state
        if (record.phase != decision.phase) signal(record.id, JobSignal.Phase(decision.phase))
        // Log only when the reason changes, so repeated holds with the same reason add no log
        // lines. Warnings below are sent on every call.
        if (previous?.reason != decision.reason) {
            appendOwner(
                record.id, record.attempt, "log",
                buildJsonObject {
                    put("level", "info")
                    put("message", decision.reason)
                },
            )
        }
        decision.warnings.forEach { ownerWarning(record.id, record.attempt, it.code, it.message) }

        // Held in awaiting_memory past the configured window: fail the admission.
        if (decision.phase == "awaiting_memory" && now - state.since >= timings.awaitingMemoryMaxMillis) {
            // Drop the hold before failing, so a later hold on this job starts a fresh window.
            holds.remove(record.id)
            signal(
                record.id,
                JobSignal.AdmissionFailed(
                    "insufficient_memory",
                    "held in awaiting_memory for ${(now - state.since) / 60_000} min: ${decision.reason}",
                ),
            )
            return
        }
        if (decision.needsProvision) ensureProvisionJob()
    }

    /**
     * When a job is parked waiting on capacity, make sure a provisioning job exists.
     * If an unsettled provision job is already present, it is allowed to dispatch
     * instead of creating another one.
     */
    private suspend fun ensureProvisionJob() {
        // Only the first 200 listed provision jobs are checked for one still unsettled.
        val inFlight = store.list(JobFilter(kind = JobKind.PROVISION, limit = 200)).firstOrNull { !it.settled }
        if (inFlight != null) {
            allowDispatch(inFlight.id)
            return
        }
        JobFactory(this).provision(null, false, "owner")
    }

    // ── capabilities ─────────────────────────────────────────────────────────────

    private var capabilityCache: Pair<Long, CapabilityReport>? = null
    private val capabilityMutex = Mutex()

    suspend fun capabilities(refresh: Boolean = false): CapabilityReport =
        capabilityMutex.withLock {
            val cached = capabilityCache
            val now = nowMillis()
            // A cached report younger than the window is reused unless refresh is set.
            if (!refresh && cached != null && now - cached.first < timings.capabilityCacheMillis) return@withLock cached.second
            deps.runtime.capabilities(refresh).also { capabilityCache = now to it }
        }

    fun invalidateCapabilities() {
        capabilityCache = null
    }
}
