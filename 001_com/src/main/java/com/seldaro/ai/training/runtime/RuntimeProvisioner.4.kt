package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.LockUnavailableException
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.HostPlatform
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

class RuntimeProvisioner(private val platform: HostPlatform) : TrainerRuntime {

    /**
     * Starts as NotInstalled until a bundle check sets it.
     */
    private val _status = MutableStateFlow<RuntimeStatus>(RuntimeStatus.NotInstalled)

    private suspend fun recordBundleCheck(
        layout: TrainingLayout,
        check: BundleCheck,
    ): BundleCheck {
        // This is the same lock a provisioning run holds, so this write cannot interleave with
        // that run's writes to the runtime state file.
        val lock = LlamaCppProvisioner.provisionLock(layout)
        try {
            // Bounded wait. If the lock stays held, the exception below skips the write instead of
            // blocking the check.
            lock.withLock(2000L) {
                // One timestamp serves both the update and occurredAt, so the two agree.
                val now = now()
                val store = RuntimeStateStore(layout.runtimeJson)
                // Ok clears any earlier failure. Corrupt replaces it with a non-retryable record.
                store.update(now) { state ->
                    when (check) {
                        is BundleCheck.Ok -> state.copy(failure = null)
                        is BundleCheck.Corrupt -> state.copy(
                            failure = FailureRecord(
                                code = "bundle_corrupt",
                                message = corruptMessage(check),
                                step = ProvisionStep.TRAINER.wire,
                                retryable = false,
                                occurredAt = now,
                            ),
                        )
                    }
                }
            }
        } catch (e: LockUnavailableException) {
            // Never clobber an in-progress provisioning state.json.
            Logger.w("RuntimeProvisioner", "bundle check not recorded (provisioning in progress): ${e.message}")
        }
        // The observable status follows the check even when it could not be recorded.
        _status.value = when (check) {
            is BundleCheck.Corrupt -> RuntimeStatus.Failed("bundle_corrupt", corruptMessage(check), retryable = false)
            else -> statusFromState()
        }
        // Returned unchanged whether or not it was recorded.
        return check
    }

    /**
     * One provisioning run's state and progress sink.
     */
    inner class Run(
        out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val hints: HostHints,
        private val onStep: (ProvisionStep) -> Unit,
    ) {
        val out: ProducerScope<ProvisionProgress> = out
        private val store = RuntimeStateStore(layout.runtimeJson)
        private val key = platform.key
        private var currentProfileLabel = "auto"

    }

}
