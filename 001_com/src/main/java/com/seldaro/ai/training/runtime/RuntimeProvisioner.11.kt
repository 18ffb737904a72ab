package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.ProbeReport
import com.seldaro.ai.training.probe.TrainerInvocation
import com.seldaro.ai.training.probe.VenvProbe
import com.seldaro.ai.training.probe.VenvProbeOutcome
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

/**
 * Provisions the host trainer runtime (uv, a managed CPython, the trainer bundle and
 * per-profile environments), probes it and publishes the resulting [RuntimeStatus].
 */
public class RuntimeProvisioner(
    private val capabilityService: CapabilityService,
    private val venvProbe: VenvProbe,
    private val parentEnv: Map<String, String>,
    private val timeouts: ProvisionTimeouts,
    private val _status: MutableStateFlow<RuntimeStatus>,
) : TrainerRuntime {

    private inner class Run(
        private val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val hints: HostHints,
        private val store: RuntimeStateStore,
        private val key: String,
    ) {
        /**
         * Runs the micro-train probe on [backend] against [rec]'s environment and the
         * [extracted] bundle, stores its outcome and reports it as progress.
         */
        private suspend fun probe(rec: ProfileRecord, extracted: ExtractedBundle, backend: String) {
            begin(ProvisionStep.PROBE, "micro-train probe on $backend (2 optimizer steps per method; up to a few minutes)")
            val invocation = invocation(rec, extracted)
            // With no configured probe timeout, the probe's own default applies.
            val outcome = venvProbe.probe(
                invocation,
                backend,
                false,
                timeoutMillis = timeouts.probeMillis ?: venvProbe.defaultProbeTimeoutMillis(),
            )
            val now = now()
            // The key ties the stored probe outcome to the lock hash, the bundle tree hash, the OS
            // version and, for hf-cuda only, the driver version.
            val keyNow = ProbeKey(
                rec.lockSha256,
                extracted.manifest.treeSha256,
                // Only the CUDA backend keys the probe on the driver version.
                if (backend == "hf-cuda") hints.driverVersion else null,
                hints.osVersion,
            )
            when (outcome) {
                is VenvProbeOutcome.Ok -> {
                    store.update(now) { withProbeReport(rec, outcome.value, now, keyNow, it) }
                    out.send(ProvisionStep.PROBE.progress(probeSummary(outcome.value)))
                }
                is VenvProbeOutcome.Failed -> {
                    // A failed probe leaves the methods unverified rather than failing the setup.
                    store.update(now) { withProbeFailure(rec, keyNow, outcome, it) }
                    out.send(
                        ProvisionStep.PROBE.progress(
                            "the micro-train probe failed (${outcome.message}); " +
                                "no method is verified until `acme train doctor --refresh` passes",
                        ),
                    )
                }
            }
        }

        /**
         * Records [profile] as ready, publishes the [RuntimeStatus.Ready] status and
         * refreshes the capability report.
         */
        private suspend fun record(
            profile: String,
            rec: ProfileRecord,
            deferred: ProvisionFailure?,
        ) {
            begin(ProvisionStep.RECORD, "recording the $profile runtime")
            val now = now()
            store.update(now) { withRecordedProfile(this, profile, deferred, now, it) }
            // Ready is published only after the store update, so a reader of the status sees the
            // profile already recorded.
            _status.value = RuntimeStatus.Ready(
                profile = profile,
                trainerVersion = store.read().trainer?.version ?: "unknown",
                lockSha256 = rec.lockSha256,
                devOverride = TrainerBundle.devOverride(parentEnv) != null,
            )
            try {
                capabilityService.report(fresh = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed capability report does not fail the setup.
                Logger.w("RuntimeProvisioner", "capability report after setup failed: ${e.message}")
            }
        }

        private fun summary(profile: String): String {
            val state = store.read()
            val probe = state.profiles[profile]?.probe?.let { ProbeReport.fromJson(it) }
            return buildString {
                append("$profile ready: uv ${state.uv?.version}, CPython ${state.python?.version}, ")
                append("trainer ${state.trainer?.version}")
                // The llama.cpp segment appears only when a llama build is stored, and its device
                // suffix only when a device is set.
                state.llama?.let { append("; llama.cpp ${it.tag} ${it.variant} (${it.build})${it.device?.let { d -> " — $d" } ?: ""}") }
                append("; ")
                if (probe != null) {
                    append(probeSummary(probe))
                } else {
                    // Without a stored probe report, this shows the stored probe error, or "not
                    // run" if there is none.
                    append("probe: ${state.profiles[profile]?.probeError ?: "not run"}")
                }
            }
        }

        private fun probeSummary(report: ProbeReport): String {
            // Only checks prefixed micro_train_ count toward the tally; with three of four passing
            // this reads "3/4", and with none present "0/0".
            val lora = report.checks.filterKeys { it.startsWith("micro_train_") }
            val passed = lora.values.count { it.passed }
            // A device with kind and name gives "kind name"; a null part is dropped, and no device
            // at all gives "no device".
            val device = report.device?.let { listOfNotNull(it.kind, it.name).joinToString(" ") } ?: "no device"
            val tritonNote = if (report.needsTritonPtxasPath) " (TRITON_PTXAS_PATH needed)" else ""
            return "probe on $device: $passed/${lora.size} micro-trains passed$tritonNote"
        }

        // --- provisioning helpers ----------------------------------------------------------------------

        /**
         * Builds the probe's [TrainerInvocation] for [rec], pointed at the dev-override
         * bundle directory when one is set, else at the [extracted] bundle.
         */
        private fun invocation(rec: ProfileRecord, extracted: ExtractedBundle): TrainerInvocation {
            return TrainerInvocation(
                python = File(rec.python),
                bundleDir = TrainerBundle.devOverride(parentEnv)?.path ?: extracted.dir.path,
                hfHome = layout.hfHome,
                extraEnv = extraEnvFor(rec),
                workDir = layout.runtimeDir,
            )
        }

        /**
         * Marks [step] on [rec]'s stored record and returns the record as the store wrote it.
         */
        private fun mark(rec: ProfileRecord, step: String): ProfileRecord {
            val now = now()
            // The update lambda cannot assign a local var, so the stored record is handed back
            // through this holder; it starts as rec, which is what gets returned if the lambda
            // never sets it.
            val result = Ref.ObjectRef<ProfileRecord>()
            result.element = rec
            store.update(now) { withStepMarked(rec, result, step, now, it) }
            return result.element
        }

        /**
         * Clears the [step] mark from [rec]'s stored record.
         */
        private fun unmark(rec: ProfileRecord, step: String) {
            store.update(now()) { withStepUnmarked(rec, step, it) }
        }
    }
}
