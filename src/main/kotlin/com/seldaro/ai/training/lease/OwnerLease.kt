/*
 * Holds a single-owner lease over a training root through a cross-process file lock, with the
 * holder's description stored beside the lock. claim builds an OwnerInfo for the current process,
 * tries the lock once and maps the lock outcome to an OwnerClaim. current probes the same lock
 * only to report who holds it.
 */
package com.seldaro.ai.training.lease

import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.LockAttempt
import java.io.File
import java.net.InetAddress
import java.time.Instant

/**
 * The training owner binding: one process on this training root holds `owner.lock` at a time,
 * and its [OwnerInfo] stands in `owner.json` beside it for every other process to read.
 */
class OwnerLease(
    root: File,
    private val now: () -> Instant = { Instant.now() },
    private val hostName: () -> String = { defaultHostName() },
) {
    val lockFile: File = File(root, "owner.lock")
    private val lock = CrossProcessFileLock(lockFile, CrossProcessFileLock.Options(false, File(root, "owner.json")))

    /** Claims the lease for this process; never blocks. */
    fun claim(kind: OwnerKind, apiPort: Int?, command: String? = null): OwnerClaim {
        // The start instant and the command come from the OS process info and stay null when the
        // platform does not report them.
        val self = ProcessHandle.current()
        val info = OwnerInfo(
            pid = self.pid(),
            startInstant = self.info().startInstant().orElse(null),
            exe = self.info().command().orElse(null),
            kind = kind,
            kindWire = kind.wire,
            command = command,
            apiPort = apiPort,
            host = hostName(),
            claimedAt = now(),
        )
        // A Held result carries the other holder's JSON and whether that holder is in this same
        // process. A Failed error with no message falls back to its toString.
        return when (val attempt = lock.tryAcquire(info.toJson())) {
            is LockAttempt.Acquired -> OwnerClaim.Claimed(HeldOwnerLease(this, attempt.handle, info))
            is LockAttempt.Held -> OwnerClaim.HeldBy(OwnerInfo.parse(attempt.holderJson), attempt.inProcess)
            is LockAttempt.Failed -> OwnerClaim.Failed(attempt.error.message ?: attempt.error.toString(), attempt.error)
            is LockAttempt.NotShared -> OwnerClaim.Failed(attempt.reason, null)
        }
    }

    /** The live holder of the lease, or null when nobody holds it. */
    fun current(): OwnerInfo? = when (val attempt = lock.tryAcquire()) {
        is LockAttempt.Acquired -> {
            // Winning the lock here means nobody held it, so it is released at once and current
            // never keeps the lease. When the lock can be neither won nor reported as held, the
            // holder file is read directly and kept only if its holder seems alive on this host.
            attempt.handle.release()
            null
        }
        is LockAttempt.Held -> OwnerInfo.parse(attempt.holderJson)
        else -> OwnerInfo.parse(lock.readHolder())?.takeIf { it.isPlausiblyLive(hostName()) }
    }

    companion object {
        /**
         * Tries the resolved local host name, then the HOSTNAME variable, then the literal
         * localhost. runCatching swallows a lookup failure so that the fallbacks apply.
         */
        fun defaultHostName(): String =
            runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: System.getenv("HOSTNAME") ?: "localhost"
    }
}
