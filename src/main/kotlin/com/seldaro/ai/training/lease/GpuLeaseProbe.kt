package com.seldaro.ai.training.lease

import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.LockAttempt
import com.seldaro.ai.platform.LockFileOpener
import java.io.File

/**
 * Read-only probe of the cross-process GPU lease: reports who holds the host-wide lock without
 * ever blocking.
 *
 * It probes by actually trying the lock (an immediate `tryAcquire`, released at once) and reading
 * the holder metadata only when held.
 *
 * Only an ungrantable or unusable shared location (NotShared/Failed) degrades host to user scope,
 * carrying a [GpuLeaseWarning].
 */
class GpuLeaseProbe(
    private val trainingRoot: File,
    private val os: DesktopOs = DesktopOs.current(),
    private val hostLockFile: File = defaultHostLockFile(os, System.getenv()),
    private val opener: LockFileOpener = LockFileOpener.Default
) {
    /** Node-local per-user lease file under the training root. */
    val userLockFile: File get() = File(trainingRoot, USER_LOCK_FILE_NAME)

    fun probe(): GpuLeaseStatus {
        val host = CrossProcessFileLock(hostLockFile, CrossProcessFileLock.Options(true, holderFileFor(hostLockFile), os), opener)
        // Only NotShared and Failed degrade to user scope; Acquired and Held always report the
        // host location with no warning.
        return when (val attempt = host.tryAcquire()) {
            is LockAttempt.Acquired -> {
                // The lease is released at once so the probe never keeps the GPU; winning the lock
                // is what shows it was free, hence held = false.
                attempt.handle.release()
                GpuLeaseStatus(GpuLeaseLocation(hostLockFile, GpuLeaseScope.HOST, shared = true, warning = null), held = false, holder = null)
            }
            is LockAttempt.Held -> GpuLeaseStatus(
                GpuLeaseLocation(hostLockFile, GpuLeaseScope.HOST, shared = true, warning = null),
                held = true, holder = GpuLeaseHolder.parse(attempt.holderJson)
            )
            is LockAttempt.NotShared -> probeUser(notSharedWarning(attempt))
            is LockAttempt.Failed -> probeUser(unusableWarning(attempt))
        }
    }

    /** The host-wide lock was tried but could not be used at all. */
    private fun unusableWarning(a: LockAttempt.Failed): GpuLeaseWarning {
        // An exception message may be null, so the exception text stands in.
        val reason: String = a.error.message ?: a.error.toString()
        val message: String = "The host-wide GPU lease ${a.path} cannot be used ($reason). " +
            "Using the per-user lease ${userLockFile.path}, which does NOT coordinate with other users' jobs on this GPU."
        // Failed carries no owner or mode, so both stay null.
        return GpuLeaseWarning(
            code = WARNING_NOT_SHARED, path = a.path, ownerUid = null, mode = null,
            message = message, remedy = "make ${hostLockFile.parent} writable for every user that trains on this host"
        )
    }

    private fun probeUser(warning: GpuLeaseWarning): GpuLeaseStatus {
        val user = CrossProcessFileLock(userLockFile, CrossProcessFileLock.Options(false, holderFileFor(userLockFile), os), opener)
        val location: GpuLeaseLocation = GpuLeaseLocation(userLockFile, GpuLeaseScope.USER, shared = false, warning = warning)
        return when (val attempt = user.tryAcquire()) {
            is LockAttempt.Acquired -> {
                attempt.handle.release()
                GpuLeaseStatus(location, held = false, holder = null)
            }
            is LockAttempt.Held -> GpuLeaseStatus(location, held = true, holder = GpuLeaseHolder.parse(attempt.holderJson))
            is LockAttempt.NotShared -> GpuLeaseStatus(location, held = false, holder = null, error = attempt.reason)
            is LockAttempt.Failed -> GpuLeaseStatus(location, held = false, holder = null, error = attempt.error.message)
        }
    }

    private fun notSharedWarning(a: LockAttempt.NotShared): GpuLeaseWarning {
        val holderPath: String = holderFileFor(hostLockFile).path
        // Both remedies open write access to every user: Windows grants modify rights on the
        // folder, inherited by new files, and POSIX sets both the lock and its holder file to
        // 0666.
        val remedy: String = if (os == DesktopOs.WINDOWS) {
            "icacls \"${hostLockFile.parent}\" /grant *S-1-5-32-545:(OI)(CI)M  (run as Administrator)"
        } else {
            "sudo chmod 0666 ${a.path} $holderPath"
        }
        // A null uid or mode is rendered as "unknown" rather than left out of the message.
        val owner: String = a.ownerUid?.let { "owner uid $it" } ?: "owner unknown"
        val mode: String = a.mode?.let { "mode $it" } ?: "mode unknown"
        val message: String = "The host-wide GPU lease ${a.path} is not writable by this user ($owner, $mode: ${a.reason}). " +
            "Using the per-user lease ${userLockFile.path}, which does NOT coordinate with other users' jobs on this GPU."
        return GpuLeaseWarning(
            code = WARNING_NOT_SHARED, path = a.path, ownerUid = a.ownerUid, mode = a.mode,
            message = message, remedy = remedy
        )
    }

    companion object {
        /** The degrade warning code. */
        const val WARNING_NOT_SHARED: String = "gpu_lease_not_shared"
        /** The node-local per-user lease file name. */
        const val USER_LOCK_FILE_NAME: String = "gpu.lock"
        /** POSIX host-wide GPU lease path, shared across users. */
        const val POSIX_HOST_LOCK: String = "/var/tmp/seldaro-gpu.lock"

        /**
         * Host-wide lease path. POSIX: `/var/tmp/seldaro-gpu.lock`. Windows: `Seldaro\gpu.lock` under
         * `%ProgramData%` (looked up case-insensitively, falling back to `C:\ProgramData`).
         */
        fun defaultHostLockFile(os: DesktopOs, env: Map<String, String>): File = if (os == DesktopOs.WINDOWS) {
            // Windows environment names are case-insensitive but Map lookup is not, so the keys
            // are scanned; a blank value falls back like a missing one.
            val programData: String = env.entries.firstOrNull { it.key.equals("ProgramData", ignoreCase = true) }?.value
                ?.takeIf { it.isNotBlank() } ?: "C:\\ProgramData"
            // For example, C:\ProgramData\Tanvrit\gpu.lock, reusing the per-user file name.
            File(File(programData, "Seldaro"), USER_LOCK_FILE_NAME)
        } else {
            File(POSIX_HOST_LOCK)
        }

        /** Holder metadata file beside a lock file (the lock path plus `.json`). */
        fun holderFileFor(lockFile: File): File = File(lockFile.path + ".json")
    }
}
