package com.seldaro.ai.platform

import java.io.IOException

/**
 * Outcome of a cross-process lock acquire attempt.
 */
sealed interface LockAttempt {
    /** Acquired. [handle] is the held lock. */
    class Acquired(val handle: CrossProcessFileLock.Handle) : LockAttempt

    /**
     * The lock on [path] is already held. [holderJson] carries holder diagnostics
     * when available; [inProcess] tells whether the holder is in this process.
     */
    data class Held(val path: String, val holderJson: String?, val inProcess: Boolean) : LockAttempt

    /**
     * The acquire failed with an I/O error.
     */
    data class Failed(val path: String, val error: IOException) : LockAttempt

    /**
     * The lock path is not safe to share, so the lock is refused. [reason] says why;
     * [ownerUid]/[mode] are the evidence (either may be `null` when it couldn't be read).
     */
    data class NotShared(
        val path: String,
        val ownerUid: Int?,
        val mode: String?,
        val reason: String,
    ) : LockAttempt
}
