package com.seldaro.ai.training.controller

import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerInfo
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class DesktopTrainingController(
    private val reader: EventReader,
) : TrainingController {
    /** The in-process engine, if any. */
    @Volatile
    private var engine: JobEngine? = null

    /** The owner lease held by this process, if any. */
    @Volatile
    private var lease: HeldOwnerLease? = null

    /** The foreground session claimed by this process, if any. */
    @Volatile
    private var foreground: ForegroundSession? = null

    /**
     * Raised when the host owner changed while a route attempt was in flight.
     * It carries no stack trace.
     */
    private class RouteRaceLost : Exception("the training owner changed while routing") {
        /**
         * Returning this skips capturing a stack trace, so throwing it only to re-route stays
         * cheap; it is caught around claimForeground, which turns it into another attempt.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /** Run [local] on the engine or [forward] to the remote controller; never foreground. */
    private suspend fun <T> jobCreating(
        noOwnerRemedy: String,
        forward: suspend (RemoteTrainingController) -> T,
        local: suspend (JobEngine) -> T,
    ): T {
        val result = when (val route = route()) {
            is Route.Local -> {
                // This process holds a foreground session, which runs only its own job, so new
                // jobs are refused with this process's identity.
                if (route.foreground) throw ownerElsewhere(foregroundSelf())
                local(route.engine)
            }
            is Route.Forward -> forward(route.remote)
            is Route.ForegroundElsewhere -> throw ownerElsewhere(route.owner)
            Route.NoOwner -> throw noOwner(noOwnerRemedy)
        }
        // a job may have been created
        markDirty()
        return result
    }

    /** Run [local] on the engine or [forward] to the remote; allowed under foreground. */
    private suspend fun <T> jobless(
        forward: suspend (RemoteTrainingController) -> T,
        local: suspend () -> T,
    ): T {
        val result = when (val route = route()) {
            is Route.Forward -> forward(route.remote)
            else -> local()
        }
        markDirty()
        return result
    }

    /**
     * Uses the foreground session's lease before the plain owner lease, and null when neither is
     * held.
     */
    private fun foregroundSelf(): OwnerInfo? =
        foreground?.lease?.info ?: lease?.info

    private fun ownerElsewhere(owner: OwnerInfo?): TrainingException {
        // A null owner, command or kindWire falls back to generic text, so the message never
        // prints null.
        val who = when {
            owner == null -> "another process"
            owner.kind == OwnerKind.FOREGROUND ->
                "the foreground command `seldaro ${owner.command ?: "?"}` (pid ${owner.pid})"
            else -> "${owner.kindWire ?: "an owner"} (pid ${owner.pid}) without a Local API"
        }
        return TrainingException(
            code = "training_owner_elsewhere",
            message = "training on this host is owned by $who, which runs only its own job",
            remedy = "wait for it to finish, or cancel its job with `seldaro train cancel <job>`",
            retryable = true,
            httpStatus = 409,
        )
    }

    private fun noOwner(remedy: String): TrainingException = TrainingException(
        code = "no_training_owner",
        message = "no training owner (the app or `seldaro serve`) is running on this host",
        remedy = remedy,
        retryable = true,
        httpStatus = 409,
    )

    /**
     * Routes [action] to the local engine, a remote owner, or a newly claimed foreground
     * session, re-routing a bounded number of times when the owner changes meanwhile;
     * the returned flow then follows the resulting job.
     */
    fun execute(action: ForegroundAction): Flow<TrainerEvent> = channelFlow {
        // Each branch that returns assigns these before following the job.
        var jobId: String
        var afterSeq: Long
        attemptAction@ for (attempt in 0 until ROUTE_ATTEMPTS) {
            when (val route = route()) {
                is Route.Local -> {
                    // A foreground session held by this process runs only its own job, so other
                    // commands are refused with this process's own identity.
                    if (route.foreground) throw ownerElsewhere(foregroundSelf())
                    val performed = performLocal(route.engine, action)
                    jobId = performed.first
                    afterSeq = performed.second
                    // the command may have created a job
                    markDirty()
                    followChain(this, jobId, afterSeq) { id, after -> reader.follow(id, after, hooksFor(id)) }
                    return@channelFlow
                }
                is Route.Forward -> {
                    // another process owns the host; perform the action through its controller
                    val performed = performRemote(route.remote, action)
                    jobId = performed.first
                    afterSeq = performed.second
                    markDirty()
                    followChain(this, jobId, afterSeq) { id, after -> route.remote.events(id, after) }
                    return@channelFlow
                }
                is Route.ForegroundElsewhere -> {
                    // another foreground command owns the host; reject with its identity
                    throw ownerElsewhere(route.owner)
                }
                Route.NoOwner -> {
                    // claim the host for this command; a lost race re-routes from the top
                    val claimed = try {
                        claimForeground(action.command)
                    } catch (race: RouteRaceLost) {
                        // Another owner appeared between route() and the claim, so the next
                        // attempt routes from the top and may find that owner.
                        continue@attemptAction
                    }
                    runForeground(this, claimed, action)
                    return@channelFlow
                }
            }
        }
        // Reached only when all ROUTE_ATTEMPTS (3) attempts ended in a lost claim race, since
        // every other branch returns or throws.
        throw TrainingException(
            code = "training_owner_elsewhere",
            message = "the training owner of this host changed while the command was being routed; try again",
            httpStatus = 409,
        )
    }

    companion object {
        /** Route attempts before giving up on a host whose owner keeps changing. */
        private const val ROUTE_ATTEMPTS = 3
    }
}
