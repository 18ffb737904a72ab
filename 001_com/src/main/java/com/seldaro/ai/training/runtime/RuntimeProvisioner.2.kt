package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.LockAttempt
import com.seldaro.ai.platform.LockUnavailableException
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.HostProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Every step streams [ProvisionProgress]; the flow hops to a background
 * dispatcher itself.
 */
class RuntimeProvisioner(
    private val dirs: TrainingDirs,
    private val hostProbe: HostProbe,
    private val _status: MutableStateFlow<RuntimeStatus>,
) : TrainerRuntime {
    override fun provision(profile: String?, buildLlamaCpp: Boolean): Flow<ProvisionProgress> = channelFlow {
        var step = ProvisionStep.ADMISSION
        // The lambda only records the step that provisionUnderLock reports, so every catch below
        // can tag its failure with the step that was running.
        val emit: (ProvisionStep) -> Unit = { step = it }

        try {
            send(ProvisionStep.ADMISSION.progress("inspecting the host"))
            val hints = hostProbe.probe()
            // Relocate before the lock is acquired.
            relocateIfNeeded(hints)

            val layout = dirs.layout()
            val fileLock = LlamaCppProvisioner.provisionLock(layout)
            // A null profile is recorded as "auto".
            val holderMeta = holderJson(profile ?: "auto")
            run {
                // The peek runs only when runtimeDir exists or can be created; otherwise no
                // waiting message is sent.
                if (layout.runtimeDir.isDirectory || layout.runtimeDir.mkdirs()) {
                    // Peek at the lock so a waiting caller learns who holds it.
                    when (val initial = fileLock.tryAcquire()) {
                        is LockAttempt.Acquired -> initial.handle.release()
                        is LockAttempt.Held ->
                            send(
                                ProvisionStep.ADMISSION.progress(
                                    "waiting for another provisioning of ${layout.root} to finish" +
                                        initial.holderJson?.let { " ($it)" }.orEmpty(),
                                ),
                            )
                        else -> {}
                    }
                }
            }
            fileLock.withLock(holderJson = holderMeta) {
                provisionUnderLock(emit, hostHints = hints, profile = profile, buildLlamaCpp = buildLlamaCpp)
            }
        } catch (failure: ProvisionFailure) {
            recordFailure(failure)
            // Failures end the flow with a progress item instead of an exception.
            send(failure.toProgress())
        } catch (e: CancellationException) {
            // Restore the status from the persisted state before propagating the cancellation.
            _status.value = statusFromState()
            // Rethrown so the flow stops; this catch must stay above the Exception catch, or
            // cancellation would be reported as a failure.
            throw e
        } catch (e: LockUnavailableException) {
            val failure =
                ProvisionFailure("venv_create_failed", "cannot take the provision lock: ${e.message}", step, true)
            recordFailure(failure)
            send(failure.toProgress())
        } catch (e: Exception) {
            // Any other error is tagged with the last step reached.
            val failure = unexpected(step, e)
            recordFailure(failure)
            send(failure.toProgress())
        }
    }.flowOn(Dispatchers.IO)

    companion object
}
