package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerClaim
import com.seldaro.ai.training.lease.OwnerInfo
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.lease.OwnerLease
import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopTrainingController internal constructor(
    dataDir: AppDataDir,
    private val remoteEndpoint: RemoteTrainingEndpoint,
    private val ownerLease: OwnerLease,
    private val callTrace: CallTrace,
    private val modelSupport: ModelSupport,
    private val mediaRegistry: ReferencedMediaRegistry,
    private val mediaStore: MediaStore,
    private val appContext: Context,
    tokenizerCache: TokenizerCache,
) : TrainingController {

    private val store = TrainingStore(dataDir)

    private val tokenizerProvider = DesktopTokenizerProvider(tokenizerCache)

    private val roleMutex = Mutex()

    /**
     * Stays OBSERVER until a claim succeeds or fails.
     */
    private val _mode = MutableStateFlow(ControllerMode.OBSERVER)

    /** The role this window plays. Written only under [roleMutex]. */
    override val mode: StateFlow<ControllerMode> = _mode

    /** Non-null only while this window holds the owner lease. */
    @Volatile
    private var engine: JobEngine? = null

    /** The owner lease this window holds, if any. */
    @Volatile
    private var lease: HeldOwnerLease? = null

    /** Non-null only while a foreground session is running. */
    @Volatile
    private var foreground: ForegroundSession? = null

    /**
     * Tries to take the training-owner role and, on success, runs crash recovery before the
     * dispatcher starts.
     */
    suspend fun claimOwnership(kind: OwnerKind, apiPort: Int?): OwnershipResult {
        // Throws IllegalArgumentException for FOREGROUND.
        require(kind != OwnerKind.FOREGROUND) { "a foreground owner is claimed through execute()" }
        val claimed = roleMutex.withLock {
            // An engine is already present, so no new lease is claimed and recovery is not rerun.
            // Without a foreground session this window already owns the long-lived role and gets
            // an empty report; with one, the engine is the foreground one and the caller is told
            // it observes.
            if (engine != null) {
                return if (foreground == null) {
                    OwnershipResult.Owner(RecoveryReport())
                } else {
                    OwnershipResult.Observer(lease?.info)
                }
            }
            // The claim runs on Dispatchers.IO while the role mutex stays held, so a second claim
            // cannot start until this one is settled.
            when (val outcome = withContext(Dispatchers.IO) { ownerLease.claim(kind, apiPort) }) {
                is OwnerClaim.Claimed -> {
                    // The engine is built before lease, engine and mode are set, so a collector
                    // that sees OWNER already finds both fields filled.
                    val engine = newEngine(longLived = true, dispatchOnly = null)
                    lease = outcome.lease
                    this.engine = engine
                    _mode.value = ControllerMode.OWNER
                    engine
                }
                is OwnerClaim.HeldBy -> {
                    // This also clears an earlier UNAVAILABLE once another owner is found.
                    _mode.value = ControllerMode.OBSERVER
                    return OwnershipResult.Observer(outcome.owner)
                }
                is OwnerClaim.Failed -> {
                    _mode.value = ControllerMode.UNAVAILABLE
                    Logger.w("TrainingController", "cannot claim the training owner lease: ${outcome.message}")
                    return OwnershipResult.Unavailable(outcome.message)
                }
            }
        }

        // Recovery runs only once the lease is held, and off the role mutex.
        val report = Recovery(claimed).run(resume = true)
        // The dispatcher starts only after recovery has returned, so it never runs alongside it.
        claimed.startDispatcher()
        markDirty()
        return OwnershipResult.Owner(report)
    }

    /** A running foreground session: its engine, lease, command and jobs. */
    private class ForegroundSession(
        val engine: JobEngine,
        val lease: HeldOwnerLease,
        val command: String,
        val jobs: Set<String>,
    )

    /** Where one command goes: the local engine, a remote owner, or nowhere. */
    private sealed interface Route {
        data class Local(val engine: JobEngine, val foreground: Boolean) : Route

        /** Forwarded to the remote owner. */
        data class Forward(val remote: RemoteTrainingController, val owner: OwnerInfo) : Route

        /** Another window runs a foreground session already. */
        data class ForegroundElsewhere(val owner: OwnerInfo) : Route

        /** No live owner. */
        data object NoOwner : Route
    }

    /** The owner changed while a command was being routed. */
    private class RouteRaceLost : Exception("the training owner changed while routing") {
        /** Skips capturing a stack trace. */
        override fun fillInStackTrace(): Throwable = this
    }

    /** Updates the API port on the owner lease, unless a foreground session is running. */
    fun updateApiPort(apiPort: Int?) {
        // While a foreground session runs the port is left unchanged. Without a held lease this
        // does nothing.
        if (foreground == null) lease?.updateApiPort(apiPort)
    }

    /** Training headroom of this window's engine, or 0 without one. */
    fun trainingHeadroomBytes(): Long = engine?.trainingHeadroomBytes() ?: 0L
}
