package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.ProbeReport
import com.seldaro.ai.training.probe.VenvProbeOutcome
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

public class RuntimeProvisioner(
    private val dirs: TrainingDirs,
    private val bundle: TrainerBundle,
    /** Parent process environment; consulted for the DEV override. */
    private val parentEnv: Map<String, String> = System.getenv(),
    private val windowsFacts: (HostHints) -> WindowsPathFacts = { WindowsLongPathPolicy.readFacts() },
    private val os: DesktopOs = DesktopOs.LINUX,
) : TrainerRuntime {

    // Each helper returns a state transform, not a new state, so it is applied to whatever state
    // is current when it runs.
    private inner class Run(private val key: String) {
        /**
         * Record the activated trainer's version, protocol, spec revision and tree hash.
         */
        private fun trainerState(rec: BundleManifest, extracted: ExtractedBundle, now: String): (RuntimeState) -> RuntimeState = {
            it.copy(
                trainer = TrainerRecord(
                    version = rec.trainerVersion,
                    protocol = rec.protocol,
                    specRevision = rec.specRevision,
                    treeSha256 = rec.treeSha256,
                    dir = extracted.dir.path,
                    activatedAt = now,
                ),
                lastFailure = null,
            )
        }

        /**
         * Replaces the whole record for this profile; earlier steps and packages for it are not
         * merged.
         */
        private fun venvState(profile: String, rec: ProfileRecord): (RuntimeState) -> RuntimeState =
            { it.copy(profiles = it.profiles + (profile to rec)) }

        /**
         * The record is keyed by rec.profile and fully replaced by next.
         */
        private fun assertDeviceState(rec: ProfileRecord, next: ProfileRecord): (RuntimeState) -> RuntimeState =
            { it.copy(profiles = it.profiles + (rec.profile to next)) }

        private fun torchBuildLine(): (String) -> String = { it.trim() }

        /**
         * Starts from the profile's current record rather than the captured rec, so changes
         * written since rec was read are kept.
         */
        private fun probeState(rec: ProfileRecord, report: ProbeReport, now: String, probeKey: ProbeKey): (RuntimeState) -> RuntimeState = { s ->
            val latest = s.profiles[rec.profile] ?: rec
            val next = latest.copy(
                // The raw probe JSON is stored as-is.
                probe = report.raw,
                // Entry-merge: the report's packages replace matching entries, the rest are kept.
                packages = latest.packages + report.packages,
                probeKey = probeKey,
                lastError = null,
                steps = latest.steps + (ProvisionStep.PROBE.wire to now),
                updated = now,
            )
            s.copy(profiles = s.profiles + (rec.profile to next))
        }

        // A failed probe drops the stored probe JSON and records the probe key and the error.
        private fun probeFailedState(rec: ProfileRecord, probeKey: ProbeKey, outcome: VenvProbeOutcome.Failed): (RuntimeState) -> RuntimeState = { s ->
            val latest = s.profiles[rec.profile] ?: rec
            s.copy(profiles = s.profiles + (rec.profile to latest.copy(probe = null, probeKey = probeKey, lastError = outcome.message)))
        }

        /**
         * A null deferred failure clears any earlier bundle-check record, and the run key is
         * stamped on every call.
         */
        private fun recordState(
            profile: String,
            deferred: ProvisionFailure?,
            now: String,
        ): (RuntimeState) -> RuntimeState = {
            it.copy(
                runKey = key,
                activeProfile = profile,
                bundleCheck = deferred?.let { f ->
                    FailureRecord(f.code, f.message, f.step.wire, f.retryable, now)
                },
            )
        }

        /**
         * Rebuilds from the record currently in the state, falling back to rec, and hands the
         * stored copy back through result so the caller sees exactly what was written.
         */
        private fun markState(rec: ProfileRecord, result: Ref.ObjectRef<ProfileRecord>, step: String, now: String): (RuntimeState) -> RuntimeState = { s ->
            val latest = s.profiles[rec.profile] ?: rec
            result.element = latest.copy(steps = latest.steps + (step to now))
            s.copy(profiles = s.profiles + (rec.profile to result.element))
        }

        /**
         * A profile absent from the state is left as is. Dropping a step also drops ASSERT, so an
         * assertion never outlives the step it was made after.
         */
        private fun unmarkState(rec: ProfileRecord, step: String): (RuntimeState) -> RuntimeState = state@{ s ->
            val latest = s.profiles[rec.profile] ?: return@state s
            // Clear the ASSERT step too.
            s.copy(
                profiles = s.profiles +
                    (rec.profile to latest.copy(steps = latest.steps - step - ProvisionStep.ASSERT.wire)),
            )
        }
    }

    /**
     * Windows only: when long paths are disabled and the training root is too long or not ASCII,
     * the training root is relocated, or provisioning fails if that is not possible.
     */
    private suspend fun ProducerScope<ProvisionProgress>.relocateIfNeeded(hints: HostHints) {
        // Returning here means the Windows path facts are never read on other platforms.
        if (os != DesktopOs.WINDOWS) return
        when (val outcome = dirs.relocateForLongPaths(windowsFacts(hints))) {
            is LongPathOutcome.AlreadyOn -> Unit
            is LongPathOutcome.Relocated -> send(
                ProvisionProgress.Warning(
                    code = "training_root_relocated",
                    message =
                        "Windows long paths are disabled and ${outcome.from} is too long or not ASCII; " +
                            "the training root moved to ${outcome.to} (recorded in Settings training_root_dir)",
                ),
            )
            is LongPathOutcome.PathTooLong -> throw ProvisionFailure(
                code = "path_too_long",
                message = outcome.message,
                step = ProvisionStep.ADMISSION,
                retryable = false,
            )
        }
    }

    /**
     * A profile is launchable when sync is committed, its venv python exists, its lock matches the
     * bundle lock and, outside a DEV override, the recorded trainer matches the bundle tree.
     */
    private fun launchable(rec: ProfileRecord, state: RuntimeState): Boolean {
        if (!(rec.done(ProvisionStep.SYNC.wire) && File(rec.python).isFile)) return false
        // A manifest that cannot be read makes the profile not launchable instead of throwing.
        val manifest = runCatching { bundle.manifest() }.getOrNull() ?: return false
        if (manifest.file("locks/${rec.lock}")?.sha256 != rec.lockSha256) return false
        // A DEV override skips the recorded-trainer checks.
        if (TrainerBundle.devOverride(parentEnv) != null) return true
        val trainer = state.trainer ?: return false
        return state.bundleCheck == null &&
            trainer.treeSha256 == manifest.treeSha256 &&
            File(trainer.dir).isDirectory
    }

    /** Extra child-process environment (ptxas when the probe required it). */
    private fun extraEnvFor(rec: ProfileRecord): Map<String, String> = LinkedHashMap<String, String>().also {
        it["PYTHONSAFEPATH"] = "1" // block CWD import shadowing
        // No stored probe means ptxas is not needed.
        val needsPtxas = rec.probe?.let { probe -> ProbeReport.fromJson(probe).needsTritonPtxasPath } ?: false
        val ptxas = File("/usr/local/cuda/bin/ptxas")
        // The variable is only set when the probe asked for it and the file exists, so a missing
        // toolkit leaves the child environment without it.
        if (needsPtxas && ptxas.isFile) {
            it["TRITON_PTXAS_PATH"] = ptxas.path
        }
    }

    private fun statusFromState(): RuntimeStatus {
        // An unreadable or missing runtime file is treated as an empty state, which reports Absent
        // unless something else applies.
        val state = runCatching { RuntimeStateStore(dirs.layout().runtimeJson).read() }.getOrElse { RuntimeState() }
        // A stale bundle-check failure must not hide a usable DEV override.
        if (TrainerBundle.devOverride(parentEnv) == null) {
            // A failed bundle check is never reported as retryable.
            state.bundleCheck?.let { return RuntimeStatus.Failed(it.code, it.message, retryable = false) }
        }
        // Report ready only when the active profile is launchable; an error while checking counts
        // as not launchable.
        val active = state.activeProfile?.let { state.profiles[it] }
        // Readiness is checked before lastFailure, so a launchable active profile is reported
        // Ready even when an older failure is still recorded.
        if (active != null && runCatching { launchable(active, state) }.getOrDefault(false)) {
            // Under a DEV override launchable returns before looking at the trainer, so no trainer
            // may be recorded; the version then reads "unknown".
            return RuntimeStatus.Ready(
                active.profile,
                state.trainer?.version ?: "unknown",
                active.lockSha256,
                dev = TrainerBundle.devOverride(parentEnv) != null,
            )
        }
        state.lastFailure?.let { return RuntimeStatus.Failed(it.code, it.message, it.retryable) }
        return RuntimeStatus.Absent
    }
}
