package com.seldaro.ai.runtime

import com.seldaro.ai.training.process.ManagedProcess
import java.io.File

/**
 * A best-effort host sleep-inhibit: owns the optional helper process for its lifetime.
 *
 * [close] kills the helper (if still alive) and deletes its log file.
 *
 * With [SleepInhibitMethod.SET_THREAD_EXECUTION_STATE] there is no helper child; the
 * inhibition is reported active for as long as this object exists.
 */
class SleepInhibition internal constructor(
    val method: SleepInhibitMethod,
    val detail: String?,
    private val holder: ManagedProcess?,
    private val logFile: File?,
) : AutoCloseable {
    /** The helper's PID, when there is one. */
    val helperPid: Long? get() = holder?.pid

    /** `true` while this inhibition is (believed to be) holding. Without a helper, only
     *  [SleepInhibitMethod.SET_THREAD_EXECUTION_STATE] counts as active. */
    val isActive: Boolean
        get() = holder?.isAlive ?: (method == SleepInhibitMethod.SET_THREAD_EXECUTION_STATE)

    override fun close() {
        // Only a still-live helper is killed, along with its process tree, with a 2000 ms grace
        // period.
        holder?.takeIf { it.isAlive }?.treeKill(waitMillis = 2_000)
        // Runs even without a live helper; a failed delete is silently ignored.
        logFile?.delete()
    }
}
