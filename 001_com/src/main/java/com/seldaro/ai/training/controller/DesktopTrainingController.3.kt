package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.lease.OwnerLease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DesktopTrainingController(
    private val forwarder: OwnerForwarder,
    private val scope: CoroutineScope,
    private val ownerLease: OwnerLease,
    private val deps: EngineDeps,
) : TrainingController {

    @Volatile private var engine: JobEngine? = null
    @Volatile private var lease: HeldOwnerLease? = null
    @Volatile private var foreground: ForegroundSession? = null
    private var changesCollector: Job? = null
    private val roleMutex = Mutex()

    private val _mode = MutableStateFlow<ControllerMode>(ControllerMode.OBSERVER)

    override suspend fun shutdown(drainMillis: Long) {
        // Foreground jobs are stopped outside roleMutex, before the engine drains.
        foreground?.let { session ->
            stopForegroundJobs(session, drainMillis)
            endForeground(session)
        }
        roleMutex.withLock {
            engine?.let {
                it.drain(drainMillis)
                // The lease is released only after drain returns, so this process keeps the role
                // while draining.
                lease?.release()
                engine = null
                lease = null
            }
            changesCollector?.cancel()
            _mode.value = ControllerMode.OBSERVER
        }
        // The scope is cancelled last, after the mode is back to OBSERVER.
        scope.cancel()
    }

    /** Simulates a crash: abandons the engine instead of draining it, then drops the role. */
    internal fun simulateCrash() {
        engine?.abandon()
        lease?.release()
        engine = null
        lease = null
        foreground = null
        changesCollector?.cancel()
        _mode.value = ControllerMode.OBSERVER
        scope.cancel()
    }

    // MARK: private

    private fun newEngine(longLived: Boolean, dispatchOnly: Set<String>): JobEngine {
        val e = JobEngine(deps, scope, longLived, dispatchOnly)
        // Cancelling the previous collector keeps the mode driven by a single engine.
        changesCollector?.cancel()
        // Follows the new engine's changes so the controller's mode stays in sync with it.
        changesCollector = scope.launch {
            e.changes.collect { change -> syncModeFromEngine(e, change) }
        }
        return e
    }

    private suspend fun route(): Route {
        engine?.let { return Route.Local(it, foreground != null) }
        // A missing current owner yields NoOwner.
        val info = withContext(Dispatchers.IO) { ownerLease.current() } ?: return Route.NoOwner
        val port = info.apiPort
        // A foreground owner, or one without an API port, cannot receive forwarded commands.
        if (port == null || info.kind == OwnerKind.FOREGROUND) {
            return Route.ForegroundElsewhere(info)
        }
        return Route.Forward(forwarder.forPort(port), info)
    }

    private class RouteRaceLost : Exception("the training owner changed while routing") {
        /**
         * This exception only drives the retry loop, so skipping stack capture keeps each throw
         * cheap.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    private suspend fun <T> routed(block: suspend (Route) -> T): T {
        // Up to three routing attempts. Only a lost routing race is retried; the third loss
        // becomes a 409 "training_owner_elsewhere" error, and any other exception from block
        // propagates at once.
        for (attempt in 0 until 3) {
            val last = attempt == 2
            try {
                return block(route())
            } catch (lost: RouteRaceLost) {
                if (last) break
            }
        }
        throw TrainingException(
            "training_owner_elsewhere",
            "the training owner of this host changed while the command was being routed; try again",
            status = 409,
        )
    }
}
