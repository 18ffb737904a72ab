/*
 * Decides whether a job may start, must wait, or cannot start on this host, checked once at submit
 * and again just before launch. Dequeue dispatches on job kind. Train and export jobs then resolve
 * a backend and a profile from the capability report and ask the runtime for a launch. Train jobs
 * next pass the method, disk, GPU-lease and memory gates in that order. Shared helpers derive a
 * size estimate from the input, a memory budget from a fresh probe merged with the report, and a
 * hold when another process owns the GPU lease.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.inference.HostMemoryProbe
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.Estimate
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.MemoryFitEstimator
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.lease.GpuLeaseProbe
import java.io.File

/**
 * The gates that decide whether a job may run now, hold, or never start:
 *
 * - [checkAtSubmit] — the synchronous warning path: submit still succeeds,
 *   warnings ride the job row. A `full` (non-PEFT) train fit failure is
 *   promoted from warning to a 409 refusal.
 * - [atDequeue] — evaluated again immediately before launch, against the live
 *   state of the host.
 */
internal class AdmissionPolicy(
    private val runtime: TrainerRuntime,
    private val trainingRoot: File,
    private val gpuLease: GpuLeaseProbe?,
    private val memory: HostMemoryProbe,
    private val inferenceRouter: InferenceRouter? = null,
    /** Free bytes of the filesystem containing a path; null when unknown. */
    private val freeDiskBytes: (File) -> Long? = ::defaultFreeDisk,
) {
    companion object {
        /**
         * 1,048,576 bytes, used only to render sizes in messages; integer division truncates, so
         * 1.9 MiB prints as 1.
         */
        private const val MIB: Long = 1L shl 20

        /** The backend that runs on the CPU and needs no GPU lease. */
        const val CPU_BACKEND: String = "hf-cpu"

        /** Estimated disk footprint may use at most this fraction of the free
         *  bytes on the training-root filesystem. */
        private const val DISK_FRACTION: Double = 0.9

        /**
         * Walks up from the given directory to its nearest existing ancestor, so a training root
         * that is not created yet still reports the free space of its filesystem. For example, a
         * missing /data/train/runs falls back to /data. Returns null when no ancestor exists or
         * usableSpace is 0, which File reports when it cannot tell.
         */
        fun defaultFreeDisk(dir: File): Long? {
            var probe: File? = dir.absoluteFile
            while (probe != null && !probe.exists()) probe = probe.parentFile
            val d = probe ?: return null
            return d.usableSpace.takeIf { it > 0 }
        }
    }

    /**
     * Submit-time check. Returns warnings to attach to the job; throws a 409
     * [TrainingException] for a full fine-tune whose estimate exceeds the
     * memory budget.
     */
    suspend fun checkAtSubmit(input: AdmissionInput, report: CapabilityReport?): List<AdmissionWarning> {
        // Only TRAIN jobs are checked at submit; every other kind gets no warnings.
        if (input.kind != JobKind.TRAIN) return emptyList()
        val warnings = mutableListOf<AdmissionWarning>()
        val estimate = estimate(input)
        // Without an estimate neither disk nor memory can be judged, so one warning covers both
        // and no budget is read.
        if (estimate == null) {
            warnings += AdmissionWarning(
                "insufficient_memory",
                "memory and disk estimates are unavailable: the base's parameter " +
                    "count is unknown on this host",
            )
            return warnings
        }
        // At submit a disk shortfall is only a warning; the dequeue path refuses on the same
        // condition.
        diskShortfall(estimate)?.let {
            warnings += AdmissionWarning("insufficient_disk", it)
        }
        val budget = memoryBudget(report, input)
        // A null budget means there is no memory evidence, so the check is skipped. The comparison
        // is strict: a peak equal to the budget passes.
        if (budget != null && estimate.peakBytes > budget.bytes) {
            val message = memoryMessage(estimate, budget)
            // Only the exact adapter value "full" escalates to an exception, which also discards
            // any disk warning collected above. Every other adapter just gets a warning.
            if (input.adapter == "full") {
                throw TrainingException(
                    "insufficient_memory",
                    message,
                    status = 409,
                )
            }
            warnings += AdmissionWarning("insufficient_memory", message)
        }
        return warnings
    }

    /** Dequeue-time gate. Evaluated against a fresh probe of the host. */
    suspend fun atDequeue(input: AdmissionInput, report: CapabilityReport?): AdmissionDecision =
        when (input.kind) {
            // These kinds are admitted without a backend, profile, launch or estimate.
            JobKind.PROVISION, JobKind.IMPORT, JobKind.EVAL ->
                AdmissionDecision.Admit(
                    backend = null,
                    profile = null,
                    launch = null,
                    estimate = null,
                    report = report,
                ) // no runtime or memory gate
            JobKind.EXPORT -> {
                // notifyUser ends up true only for Absent or Failed runtimes, because
                // runtimeMissing counts Provisioning but the second term excludes it.
                if (report == null) {
                    AdmissionDecision.Hold(
                        "awaiting_runtime",
                        "no capability report is available for this host yet",
                        notifyUser = runtimeMissing() &&
                            runtime.status.value !is RuntimeStatus.Provisioning,
                    )
                } else admitExport(input, report)
            }
            JobKind.TRAIN -> {
                if (report == null) {
                    AdmissionDecision.Hold(
                        "awaiting_runtime",
                        "no capability report is available for this host yet",
                        notifyUser = runtimeMissing() &&
                            runtime.status.value !is RuntimeStatus.Provisioning,
                    )
                } else admitTrain(input, report)
            }
        }

    private suspend fun admitTrain(
        input: AdmissionInput,
        report: CapabilityReport,
    ): AdmissionDecision {
        // If no backend resolves, a runtime that is not Ready leads to a hold. A Ready runtime
        // that still resolves nothing is refused with the report's own reason.
        val backend = report.resolveBackend(input.requestedBackend, input.requireAccelerator)
            ?: return if (runtimeMissing()) {
                AdmissionDecision.Hold(
                    "awaiting_runtime",
                    "the training runtime is not provisioned on this host yet",
                    notifyUser = runtime.status.value !is RuntimeStatus.Provisioning,
                )
            } else {
                AdmissionDecision.Refuse(
                    "backend_unavailable",
                    report.backendUnavailableReason(input.requireAccelerator, input.requestedBackend),
                )
            }
        val backendInfo = report.backend(backend)
        // The report's profile for the backend wins; the input's hint is used only when the report
        // has none.
        val profile = backendInfo?.profile ?: input.profileHint
        val launch = profile?.let { runtime.launchFor(it) }
        if (profile == null || launch == null) {
            // The runtime behind the backend is not provisioned yet: hold
            // rather than refuse.
            return AdmissionDecision.Hold(
                "awaiting_runtime",
                "the $backend runtime (${profile ?: "profile unknown"}) is not provisioned yet",
                notifyUser = runtime.status.value !is RuntimeStatus.Provisioning,
            )
        }
        // Objective/adapter gate against the method matrix.
        val methodCheck = report.methods.check(backend, input.objective, input.adapter)
        // A refusal prefers the matrix's reason and falls back to a generic objective/adapter
        // message.
        if (!methodCheck.allowed) {
            return AdmissionDecision.Refuse(
                "capability_unmet",
                methodCheck.reason
                    ?: "this host cannot run ${input.objective}/${input.adapter} on $backend",
            )
        }
        // A null estimate skips both the disk gate and the memory gate, and the job is admitted
        // with a null estimate.
        val estimate = estimate(input)
        if (estimate != null) {
            diskShortfall(estimate)?.let {
                return AdmissionDecision.Refuse("insufficient_disk", it)
            }
        }
        // This comes after the disk refusal, so a job that can never fit is refused rather than
        // parked on the GPU. It comes before the memory gate, so no chat model is unloaded for a
        // job that would still wait.
        gpuHold(backend)?.let { return it }
        val warnings = mutableListOf<AdmissionWarning>()
        if (estimate != null) {
            val budget = memoryBudget(report, input)
            if (budget != null && estimate.peakBytes > budget.bytes) {
                // A loaded chat model may cover the gap: unload it to fit.
                val router = inferenceRouter
                val residentBytes = router?.loadedModelBytes?.value ?: 0L
                // For example, a peak of 10 GiB against a budget of 8 GiB gives a 2 GiB shortfall.
                // An unload is tried only when a loaded model of at least 2 GiB is resident.
                val shortfall = estimate.peakBytes - budget.bytes
                // runCatching turns an exception from the unload into false, which yields the
                // awaiting_memory hold below.
                val unloaded = router != null && residentBytes > 0 && shortfall <= residentBytes &&
                    runCatching { router.unloadForBudget(shortfall) }.getOrDefault(false)
                if (!unloaded) {
                    return AdmissionDecision.Hold(
                        "awaiting_memory",
                        memoryMessage(estimate, budget),
                    )
                }
                // Reached only after a successful unload; the warning records the freed model
                // size, estimate and budget in MiB.
                warnings += AdmissionWarning(
                    "sidecar_unloaded_for_training",
                    "the loaded chat model (${residentBytes / MIB} MiB) was " +
                        "unloaded to fit this job (estimate ${estimate.peakBytes / MIB} MiB, " +
                        "budget ${budget.bytes / MIB} MiB)",
                )
            }
        }
        return AdmissionDecision.Admit(
            backend = backend,
            profile = profile,
            launch = launch,
            estimate = estimate,
            warnings = warnings,
            report = report,
        )
    }

    /**
     * Resolves with requireAccelerator = false. No estimate is computed, so exports face no disk
     * or memory gate.
     */
    private fun admitExport(input: AdmissionInput, report: CapabilityReport): AdmissionDecision {
        // Prefer a hinted profile that has a launch, then the resolved
        // backend's profile, then the profile of the ready runtime.
        val backend = report.resolveBackend(input.requestedBackend, false)
        // The hint is kept only if the runtime has a launch for it; otherwise the choice moves to
        // the next source.
        val profile = input.profileHint
            ?.takeIf { runtime.launchFor(it) != null }
            ?: backend?.let { report.backend(it)?.profile }
            ?: (runtime.status.value as? RuntimeStatus.Ready)?.profile
        val launch = profile?.let { runtime.launchFor(it) }
        if (profile == null || launch == null) {
            return AdmissionDecision.Hold(
                "awaiting_runtime",
                "exporting needs the training runtime and the converter; neither is provisioned yet",
                notifyUser = runtime.status.value !is RuntimeStatus.Provisioning,
            )
        }
        // Without a resolved backend, use the one whose profile matches so the
        // GPU lease is still checked.
        val probeBackend = backend ?: report.backends.firstOrNull { it.profile == profile }?.id
        // When no backend resolved, the first backend sharing the chosen profile is used. If none
        // matches, probeBackend is null and the lease check is skipped.
        gpuHold(probeBackend)?.let { return it }
        return AdmissionDecision.Admit(
            backend = probeBackend,
            profile = profile,
            launch = launch,
            estimate = null,
            report = report,
        )
    }

    /**
     * Provisioning counts as missing, so callers combine this with a separate Provisioning test to
     * decide on notifying.
     */
    private fun runtimeMissing(): Boolean = when (runtime.status.value) {
        is RuntimeStatus.Absent, is RuntimeStatus.Failed, is RuntimeStatus.Provisioning -> true
        is RuntimeStatus.Ready -> false
    }

    private fun gpuHold(backend: String?): AdmissionDecision.Hold? {
        // Returns no hold for a null or CPU backend, a missing probe, an unreadable probe, or a
        // lease that nobody holds.
        if (backend == null || backend == CPU_BACKEND) return null
        val probe = gpuLease ?: return null
        val status = probe.probe() ?: return null
        if (!status.held) return null
        val holder = status.holder
        // Joins whichever holder fields are present, for example "pid 4242, job 17". It falls back
        // to "another process" when the holder is null or all its fields are null.
        val description = if (holder == null) {
            "another process"
        } else buildList {
            holder.holderPid?.let { add("pid $it") }
            holder.job?.let { add("job $it") }
            holder.user?.let { add("user $it") }
            holder.home?.let { add("home $it") }
        }.joinToString(", ").ifEmpty { "another process" }
        return AdmissionDecision.Hold(
            "awaiting_gpu",
            "the GPU lease ${status.location.path.path} is held by $description",
        )
    }

    private fun estimate(input: AdmissionInput): Estimate? {
        // Both a parameter count and a spec are required; either missing yields no estimate.
        val params = input.paramCount ?: return null
        val spec = input.spec ?: return null
        return MemoryFitEstimator.estimate(spec, params, input.archHints)
    }

    private fun diskShortfall(estimate: Estimate): String? {
        val free = freeDiskBytes(trainingRoot) ?: return null
        // For example, 100 GiB free allows 90 GiB, so a 95 GiB disk estimate produces a shortfall.
        // Unknown free space never does.
        val budget = (free * DISK_FRACTION).toLong()
        if (estimate.diskBytes <= budget) return null
        return "estimated ${estimate.diskBytes / MIB} MiB of disk needed on " +
            "${trainingRoot.path}; ${free / MIB} MiB free (admission allows 90%)"
    }

    private data class Budget(val bytes: Long, val basis: String)

    private suspend fun memoryBudget(report: CapabilityReport?, input: AdmissionInput): Budget? {
        val live = memory.read()
        /**
         * Live probe values are preferred, and the report fills in only what the probe lacks.
         */
        val total = live.totalBytes ?: report?.memory?.totalBytes
        /**
         * The report's reserve wins. Otherwise a default is derived from total, which may itself
         * be null.
         */
        val reserve = report?.memory?.reserveBytes
            ?: CapabilityReport.defaultReserveBytes(total)
        /**
         * Takes the first accelerator that reports a memory size; any others are ignored.
         */
        val acceleratorMemory = report?.accelerators.orEmpty()
            .mapNotNull { it.memoryBytes }.firstOrNull()
        /**
         * Falls back to the requested backend string when there is no report or resolution fails.
         */
        val resolvedBackend = report?.resolveBackend(input.requestedBackend, input.requireAccelerator)
            ?: input.requestedBackend
        /**
         * Discrete only when the report explicitly says unified == false (null does not count),
         * the backend is not the CPU one, and device memory is known. Device memory is then the
         * budget, with no reserve subtracted.
         */
        val discrete = report?.memory?.unified == false &&
            resolvedBackend != CPU_BACKEND && acceleratorMemory != null
        if (discrete) {
            // Cards do not spill into system RAM: the device memory is the whole
            // budget.
            return acceleratorMemory?.let { Budget(it, "device memory") }
        }
        /**
         * For example, 16 GiB available minus a 2 GiB reserve gives 14 GiB. A reserve larger than
         * the available memory gives a negative budget that any estimate exceeds.
         */
        val available = live.availableBytes ?: report?.memory?.availableBytes
            ?: return null // no memory evidence: no budget
        return Budget(
            available - reserve,
            "MemAvailable ${available / MIB} MiB − reserve ${reserve / MIB} MiB",
        )
    }

    /**
     * Clamping to zero affects only the displayed figure; the comparisons use the raw, possibly
     * negative value.
     */
    private fun memoryMessage(estimate: Estimate, budget: Budget): String =
        "estimate ${estimate.peakBytes / MIB} MiB peak (${estimate.basis}, " +
            "${estimate.confidence.name.lowercase()} confidence) exceeds the budget " +
            "${budget.bytes.coerceAtLeast(0) / MIB} MiB (${budget.basis})"
}
