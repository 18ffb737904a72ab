package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerClaim
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.lease.OwnerLease
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopTrainingController private constructor(
    private val ownerLease: OwnerLease,
    private val _mode: MutableStateFlow<ControllerMode>,
    private val roleMutex: Mutex,
    override val jobs: StateFlow<List<TrainingJobSummary>>,
) : TrainingController {

    // Written under [roleMutex].
    @Volatile private var engine: JobEngine? = null
    @Volatile private var lease: HeldOwnerLease? = null
    @Volatile private var foreground: ForegroundSession? = null

    /** Internal signal: the training owner changed between the check and the claim. */
    private class RouteRaceLost : Exception("the training owner changed while routing") {
        // Control-flow signal only; no stack trace is needed.
        override fun fillInStackTrace(): Throwable = this
    }

    /** Acquire the FOREGROUND owner under the mutex and start a session whose jobs are tracked
     *  in a dispatch-only set. A failed claim is a `training_unavailable` (HTTP 503). */
    private suspend fun claimForeground(command: String): ForegroundSession = roleMutex.withLock {
        // A live engine means another role already owns training, so this route lost the race and
        // must not claim.
        if (engine != null) throw RouteRaceLost()
        // The claim is blocking I/O, so it runs on the IO dispatcher.
        when (val claim = withContext(Dispatchers.IO) {
            ownerLease.claim(OwnerKind.FOREGROUND, null, command)
        }) {
            is OwnerClaim.Claimed -> {
                // The same set instance is passed to both the engine and the session, so each sees
                // the other's entries.
                val dispatchOnly = ConcurrentHashMap.newKeySet<String>()
                val e = newEngine(longLived = false, dispatchOnly = dispatchOnly)
                val s = ForegroundSession(e, claim.lease, command, dispatchOnly)
                // The mode is published last, only after engine, lease and session are all in
                // place.
                engine = e; lease = claim.lease; foreground = s
                _mode.value = ControllerMode.FOREGROUND
                s
            }
            is OwnerClaim.Held -> throw RouteRaceLost()
            is OwnerClaim.Failed -> throw TrainingException(
                code = "training_unavailable",
                message = "cannot take the training owner lease: ${claim.message}",
                httpStatus = 503,
            )
        }
    }

    /** Run [block] inside a held foreground span, after recovery on its engine. The span is
     *  always ended through [endForeground] on the NonCancellable context, on success and on
     *  failure alike. */
    private suspend fun <T> withForegroundOwner(
        command: String,
        block: suspend (JobEngine) -> T,
    ): T {
        val s = claimForeground(command)
        val out = try {
            // Recovery sits inside the try, so a recovery failure also ends the span and releases
            // the claim.
            Recovery(s.engine).run(longLived = false)
            block(s.engine)
        } catch (t: Throwable) {
            // NonCancellable so cancellation of the caller can never strand the FOREGROUND claim.
            withContext(NonCancellable) { endForeground(s) }
            throw t
        }
        // Ended outside the try so that a failure in endForeground itself propagates once and does
        // not trigger a second end.
        withContext(NonCancellable) { endForeground(s) }
        return out
    }

}
