package com.seldaro.ai.training.runtime

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.ProbeReport
import com.seldaro.ai.training.probe.TrainerInvocation
import com.seldaro.ai.training.probe.VenvProbe
import com.seldaro.ai.training.probe.VenvProbeOutcome
import kotlinx.coroutines.channels.ProducerScope
import java.io.File

@StabilityInferred(parameters = 0)
class RuntimeProvisioner(
    /** The llama.cpp toolchain; `null` skips the llama.cpp step. */
    private val llama: LlamaCppProvisioner? = null,
    private val venvProbe: VenvProbe = ProcessVenvProbe(),
    private val commands: CommandRunner = ProcessCommandRunner(),
    private val timeouts: ProvisionTimeouts = ProvisionTimeouts(),
) : TrainerRuntime {

    /** Which wheel set the CUDA/ROCm build installed. */
    private enum class TorchBuild { CPU_ONLY, ACCELERATOR, MISSING, UNKNOWN }

    /**
     * One provisioning run; holds the progress emitter, the layout and the
     * state store.
     */
    inner class Run(
        private val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val store: RuntimeStateStore,
    ) {
        /**
         * Asserts that the trainer starts in the venv just synced and sees a
         * device for [backend]. Faults that a re-sync can fix clear the sync
         * marker before throwing.
         */
        suspend fun assertDevice(
            rec: ProfileRecord,
            extracted: ExtractedBundle,
            backend: String,
        ): ProfileRecord {
            // The step is announced before probing, so a throw below is reported under ASSERT.
            begin(ProvisionStep.ASSERT, "python -m seldaro_trainer probe --quick --backend $backend")
            val invocation = invocation(rec, extracted)
            val outcome = venvProbe.probe(
                invocation = invocation,
                backend = backend,
                devicesRequired = true,
                timeoutMillis = timeouts.assertMillis,
            )
            val report: ProbeReport = when (outcome) {
                is VenvProbeOutcome.Failed -> {
                    // The probe could not even start the trainer, so a re-sync is the likely
                    // remedy. The marker is cleared before the throw so the next run repeats the
                    // sync.
                    unmark(rec, ProvisionStep.SYNC.wire)
                    throw ProvisionFailure(
                        code = "lock_sync_failed",
                        message = "the trainer does not start in the new ${rec.profile} venv: " +
                                outcome.message,
                        step = ProvisionStep.ASSERT,
                        clearsMarker = true,
                        log = outcome.stderrTail,
                    )
                }

                is VenvProbeOutcome.Ok -> outcome.value
            }
            if (!report.passed("device_visible")) {
                val message = report.checks["device_visible"]?.message ?: "the probe saw no device"
                // Classify the failure: a wrong or missing torch wheel is
                // local and clearable, while an accelerator build that sees
                // no device is environmental.
                val code = when (backend) {
                    "mlx" -> "accelerator_unavailable"
                    "hf-cuda", "hf-rocm" -> when (torchBuild(rec)) {
                        // A CPU-only torch in an hf-cuda or hf-rocm venv means the wheel came from
                        // the wrong index.
                        TorchBuild.CPU_ONLY -> "cuda_install_is_cpu"
                        TorchBuild.MISSING -> "lock_sync_failed"
                        // An unknown build is treated like a working accelerator build. The marker
                        // stays, and the message points at the driver.
                        TorchBuild.ACCELERATOR, TorchBuild.UNKNOWN ->
                            "accelerator_unavailable"
                    }

                    else -> "lock_sync_failed"
                }
                // Only "accelerator_unavailable" keeps the sync marker, because a driver or device
                // problem is not fixed by reinstalling packages.
                if (code != "accelerator_unavailable") {
                    // Locally fixable fault: clear the sync marker so the
                    // next run redoes the sync.
                    unmark(rec, ProvisionStep.SYNC.wire)
                }
                val torch = report.packages["torch"]
                val detail = when (code) {
                    "cuda_install_is_cpu" ->
                        "the $backend venv installed a CPU-only torch${torch?.let { " ($it)" } ?: ""}" +
                                " — wrong wheel index"

                    "accelerator_unavailable" ->
                        "$backend: torch${torch?.let { " $it" } ?: ""} is an accelerator build " +
                                "but sees no device ($message); check the driver with " +
                                "nvidia-smi / rocminfo"

                    else -> "$backend: $message" + (torch?.let { " (torch $it)" } ?: "")
                }
                throw ProvisionFailure(
                    code = code,
                    message = detail,
                    step = ProvisionStep.ASSERT,
                    clearsMarker = code == "lock_sync_failed",
                )
            }
            val now = now()
            // With Map plus, the probe's package versions win over earlier ones for the same key.
            // ASSERT gets the same timestamp that is passed to the store below.
            val next = rec.copy(
                packages = rec.packages + report.packages,
                steps = rec.steps + (ProvisionStep.ASSERT.wire to now),
            )
            store.update(now) { state -> state.applyDevice(rec, next) }
            return next
        }

        /** Which flavour the venv's torch wheel actually is — an
         * unimportable torch or a subprocess failure is diagnosed, not
         * guessed from the requested backend. */
        private suspend fun torchBuild(rec: ProfileRecord): TorchBuild {
            // cuda is tested before hip, so the script prints exactly one of cuda, hip or cpu.
            val program = """
                import torch
                v = torch.version
                print('seldaro-torch-build: ' + ('cuda' if getattr(v, 'cuda', None) else 'hip' if getattr(v, 'hip', None) else 'cpu'))
            """.trimIndent() + "\n"
            // This runs offline in the venv environment built by the probe, with a separate,
            // shorter import-check timeout.
            val output = commands.run(
                command = listOf(rec.python, "-X", "utf8", "-c", program),
                env = venvProbe.env(
                    TrainerInvocation(File(rec.python), "", layout.hfHome),
                    offline = true,
                ),
                timeoutMillis = timeouts.importCheckMillis,
                cwd = layout.runtimeDir,
            )
            // A non-zero exit or a timeout never yields CPU_ONLY or ACCELERATOR.
            if (!output.succeeded) {
                // A missing torch module means the sync did not install
                // torch; any other failure leaves the build unknown.
                return if ("No module named 'torch'" in output.stderrTail) {
                    TorchBuild.MISSING
                } else {
                    TorchBuild.UNKNOWN
                }
            }
            // Take the last marker line, not just the last line of output.
            val build = output.stdout.lineSequence()
                .map(::torchLine)
                .lastOrNull { it.startsWith("seldaro-torch-build:") }
                ?.substringAfter(':')
                ?.trim()
            // A missing marker line or any other token is reported as UNKNOWN.
            return when (build) {
                "cuda" -> TorchBuild.ACCELERATOR
                "hip" -> TorchBuild.ACCELERATOR
                "cpu" -> TorchBuild.CPU_ONLY
                else -> TorchBuild.UNKNOWN
            }
        }

        /**
         * Runs the llama.cpp step. A failure is sent as a warning instead of
         * being thrown, and is returned (or `null` when there was none).
         */
        suspend fun llamaStep(
            buildLlamaCpp: Boolean,
        ): ProvisionFailure? {
            // The local copy lets the nullable property be smart-cast.
            val toolchain = llama
            if (toolchain == null) {
                begin(ProvisionStep.LLAMA, "skipped: no llama.cpp toolchain is wired in this process")
                return null
            }
            val detail = if (buildLlamaCpp) "building llama.cpp from source" else "llama.cpp release binaries"
            begin(ProvisionStep.LLAMA, detail)
            var failure: ProvisionFailure? = null
            // Every progress event from the toolchain is forwarded as is. If several are Failed,
            // only the last cause is kept.
            toolchain.ensure(buildLlamaCpp).collect { progress ->
                out.send(progress)
                if (progress is ProvisionProgress.Failed) failure = progress.cause
            }
            // The warning is sent after all toolchain events and nothing is thrown, so the rest of
            // provisioning still runs.
            failure?.let { cause ->
                out.send(
                    ProvisionProgress.Warning(
                        cause.code,
                        "${cause.message} — training setup continues; the provision job " +
                                "ends failed until llama.cpp works",
                    ),
                )
            }
            return failure
        }

    }
}
