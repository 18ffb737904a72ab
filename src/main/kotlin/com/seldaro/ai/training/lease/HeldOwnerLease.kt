package com.seldaro.ai.training.lease

import com.seldaro.ai.platform.CrossProcessFileLock

/**
 * A held claim on a [OwnerLease], backed by a [CrossProcessFileLock.Handle].
 * Always prefer [use] / [close].
 */
class HeldOwnerLease internal constructor(
    private val lease: OwnerLease,
    private val handle: CrossProcessFileLock.Handle,
    initial: OwnerInfo,
) : AutoCloseable {

    /** Current holder payload (mirrors the lock file's body). Update via [updateApiPort]. */
    @Volatile
    var info: OwnerInfo = initial
        private set

    /** True iff the underlying OS lock is still held. */
    val isValid:  Boolean get() = handle.isValid()

    /**
     * Rewrite the holder payload's `api_port`. All other fields are preserved; only the port
     * is replaced.
     */
    fun updateApiPort(apiPort: Int?) {
        val next = info.copy(apiPort = apiPort)
        // The file is written before `info` is reassigned, so a failed write leaves `info`
        // matching the previous body.
        handle.writeHolder(next.toJson())
        info = next
    }

    /** Release the lock. */
    fun release() = handle.release()

    override fun close() = release()

    override fun toString(): String = "HeldOwnerLease(${lease.lockFile.path}, ${info.kindWire})"
}
