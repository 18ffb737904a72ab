package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.TrainerInvocation
import com.seldaro.ai.training.probe.VenvProbe
import java.io.File
import kotlinx.coroutines.channels.ProducerScope

/**
 * The on-device [TrainerRuntime]: a self-contained, auto-provisioned Python
 * environment per core profile (`train` + `convert`), built with the
 * bundled `uv` from lockfiles.
 */
class RuntimeProvisioner(
    private val layout: TrainingLayout,
    private val budget: DeviceBudget,
    private val ledger: ResourceLedger,
    private val consent: ConsentPolicy,
    private val consentGate: ConsentGate,
    private val downloads: DeclaredDownloads,
    private val signature: SignaturePolicy = SignaturePolicy.Unavailable(),
    private val publicKeyB64: String? = null,
    private val commands: CommandRunner = ProcessCommandRunner(),
    private val venvProbe: VenvProbe = VenvProbe(layout, commands),
    private val llama: LlamaCppProvisioner? = null,
    private val bundleAsset: String? = BuiltinBundledUv.BUNDLE_ASSET,
    private val timeouts: ProvisionTimeouts = ProvisionTimeouts.Builtin,
) : TrainerRuntime {

    private inner class Run(
        private val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val profile: Profile,
        private val jobId: String,
        private val key: String,
        private val selection: BackendSelection?,
        private val network: Network,
        private val charging: Boolean,
        private val runId: String,
    ) {

        // ------------------------------------ LLAMA.CPP CONVERTER (GGUF)

        /**
         * The GGUF converter piece: a pinned llama.cpp checkout + a `convert`
         * venv. Degrades, never fails training: a converter problem sends a
         * [ProvisionProgress.Warning] and training setup continues (exports
         * need the converter later). Returns that problem, or null.
         */
        suspend fun convertStep(
            uv: UvTool,
            python: File,
            extracted: ExtractedBundle,
            pins: RuntimePins,
        ): ProvisionFailure? {
            // A missing converter lock is not a problem, so no warning is sent and null is
            // returned.
            if (!pins.supports("convert", key)) {
                begin(ProvisionStep.CONVERT, "skipped: no converter lock is pinned for $key")
                return null
            }
            begin(ProvisionStep.CONVERT, "the GGUF converter environment")
            // Only ProvisionFailure is caught and turned into a warning; any other exception still
            // propagates out of this step.
            val problem = try {
                val rec = venv(uv, python, extracted, "convert", null, "convert_runtime_failed")
                val synced = sync(uv, rec, extracted, "convert_runtime_failed")
                importCheck(synced)
                null
            } catch (e: ProvisionFailure) {
                e
            }
            var sourceProblem: ProvisionFailure? = null
            // Runs even when the venv step already failed. With no llama provisioner, no source is
            // fetched and no source problem can arise.
            llama?.ensureSource()?.collect { p ->
                when (p) {
                    is ProvisionProgress.Step -> begin(p.step, p.message)
                    is ProvisionProgress.Download -> out.send(p)
                    is ProvisionProgress.Done -> Unit
                    is ProvisionProgress.Failed -> {
                        // A failure is recorded, not thrown, so collection goes on and training
                        // setup is not aborted. If several Failed events arrive, the last one
                        // wins.
                        sourceProblem =
                            ProvisionFailure(p.code, p.message, p.step, p.retryable)
                    }
                    is ProvisionProgress.Warning -> out.send(p)
                }
            }
            // When both the venv setup and the llama.cpp source fail, only the venv problem is
            // reported and returned; the source problem is dropped.
            val warning = problem ?: sourceProblem
            if (warning != null) {
                out.send(
                    ProvisionProgress.Warning(
                        warning.code,
                        "${warning.message} — training setup continues; exports need the converter",
                    ),
                )
            }
            return warning
        }

        /**
         * Catches an install that syncs but not imports (a broken lock, an
         * ABI the prebuilt wheels never shipped): a cheap import check, then
         * a classified failure naming the step.
         */
        suspend fun importCheck(rec: ProfileRecord) {
            // A venv that already passed is not checked again on later runs.
            if (rec.done(ProvisionStep.ASSERT.wire)) return
            val check = commands.run(
                command = listOf(
                    rec.python,
                    "-X",
                    "utf8",
                    "-c",
                    "import numpy, torch, transformers, gguf; print('ok')",
                ),
                environment = venvProbe.env(
                    TrainerInvocation(
                        pythonPath = File(rec.python),
                        workingDirectory = "",
                        hfHome = layout.hfHome,
                    ),
                    redacted = true,
                ),
                timeoutMillis = timeouts.importCheckMillis,
                workingDirectory = layout.runtimeDir,
            )
            // Both a zero-failure exit and the printed "ok" are required, so an interpreter that
            // exits cleanly without finishing the imports still fails.
            if (check.succeeded && check.stdout.contains("ok")) {
                mark(rec, ProvisionStep.ASSERT.wire)
                return
            }
            // The venv the sync marker trusts is broken: drop the marker so the next run re-syncs.
            unmark(rec, ProvisionStep.SYNC.wire)
            // Retryable because the SYNC marker was just cleared, so a rerun rebuilds the venv
            // instead of trusting it.
            throw ProvisionFailure(
                code = "convert_runtime_failed",
                message = why(check, "the converter import check", timeouts.importCheckMillis),
                step = ProvisionStep.CONVERT,
                retryable = true,
                detail = tail(check),
            )
        }

    }
}
