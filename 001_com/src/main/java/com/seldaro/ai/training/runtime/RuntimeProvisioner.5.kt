package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.HostHints
import kotlinx.coroutines.channels.ProducerScope

class RuntimeProvisioner
    constructor(
        private val pinsProvider: () -> RuntimePins?,
    ) : TrainerRuntime {
        /**
         * Per-stream state shared by the provisioning steps.
         */
        private inner class Run(
            val out: ProducerScope<ProvisionProgress>,
            private val hints: HostHints,
        ) {
            /**
             * Runs the provisioning steps in order. Admission problems are thrown;
             * a failure deferred from the llama.cpp or conversion step is emitted as
             * [ProvisionProgress.Failed] after the environment is recorded.
             */
            suspend fun execute(
                requested: String?,
                buildLlamaCpp: Boolean,
            ) {
                // The pins, read once up front. An unusable bundle or a missing
                // pins.json fails here.
                val pins =
                    try {
                        // A thrown bundle or pins error and a null result all end as the same
                        // "bundle_corrupt" admission failure.
                        pinsProvider()
                    } catch (e: BundleCorruptException) {
                        throw ProvisionFailure(
                            "bundle_corrupt",
                            "the trainer bundle is unusable (${e.message}); reinstall Example App",
                            ProvisionStep.ADMISSION,
                            cancelled = false,
                        )
                    } catch (e: PinsInvalidException) {
                        throw ProvisionFailure(
                            "bundle_corrupt",
                            "${e.message}; reinstall Example App",
                            ProvisionStep.ADMISSION,
                            cancelled = false,
                        )
                    } ?: throw ProvisionFailure(
                        "bundle_corrupt",
                        "the trainer bundle carries no pins.json; reinstall Example App",
                        ProvisionStep.ADMISSION,
                        cancelled = false,
                    )

                // Admission: resolve the profile or fail before any work.
                val resolution =
                    when (val resolved = ProfileResolver.resolve(requested, hints, pins)) {
                        is ProfileResolution.Refused ->
                            throw ProvisionFailure(
                                resolved.code,
                                resolved.message,
                                ProvisionStep.ADMISSION,
                                cancelled = false,
                            )
                        is ProfileResolution.Resolved -> resolved
                    }
                // Nothing is emitted for admission until the profile has resolved, so a refusal
                // produces no progress events.
                begin(ProvisionStep.ADMISSION, "profile ${resolution.profile} (backend ${resolution.backend}, tier ${resolution.tier})")
                for (note in resolution.notes) {
                    out.send(ProvisionStep.ADMISSION.progress(note))
                }
                admission(resolution.profile, pins)

                // Toolchain: uv, then the pinned Python.
                val uv = uv(pins)
                val python = python(uv, pins)

                // Trainer bundle.
                val extracted = trainer()

                // Per-profile venv, lock sync and device check.
                var rec = venv(uv, python, extracted, resolution.profile, resolution.backend, "venv_create_failed")
                // Each step takes the record returned by the previous one, so these calls must
                // stay in this order.
                rec = sync(uv, rec, extracted, "lock_sync_failed")
                rec = assertDevice(rec, extracted, resolution.backend)

                // llama.cpp and conversion both run; the first failure is kept
                // and reported at the end.
                var deferredFailure: ProvisionFailure? = llamaStep(buildLlamaCpp)
                // The conversion step runs even when the llama.cpp step has already failed, so
                // both steps always get their chance before the run finishes.
                val convertFailure = convertStep(uv, python, extracted, pins)
                // A llama.cpp failure takes precedence; a conversion failure is reported only when
                // llama.cpp succeeded.
                deferredFailure = deferredFailure ?: convertFailure

                // Probe + environment record.
                probe(rec, extracted, resolution.backend)
                // The record is written before the final event and receives the deferred failure,
                // if any, so it is kept on both outcomes.
                record(resolution.profile, rec, deferredFailure)

                // Exactly one terminal event is sent, and a deferred failure goes out as progress
                // rather than being thrown.
                if (deferredFailure == null) {
                    out.send(ProvisionProgress.Done(summary(resolution.profile)))
                } else {
                    out.send(deferredFailure.toProgress())
                }
            }
        }
    }
