/*
 * Wraps one launched server process together with its PID file and stderr reader; stop() ends the
 * process, then clears both and removes the child from the host's live set.
 */
package com.seldaro.ai.mcp.outbound

import java.io.File
import java.util.concurrent.TimeUnit

class McpChildProcess(
    val serverId: String,
    internal val process: Process,
    private val pidFile: File?,
    private val stderrDrain: Thread,
) {
    val isAlive: Boolean get() = process.isAlive

    /** Graceful shutdown: destroy, bounded wait, then force-kill. */
    fun stop(graceMs: Long = 2_000) {
        runCatching {
            process.destroy()
            if (!process.waitFor(graceMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                process.waitFor(McpChildProcessHost.FORCE_KILL_WAIT_MS, TimeUnit.MILLISECONDS)
            }
        }
        // Separate runCatching blocks keep one failing step from skipping the remaining cleanup.
        runCatching { stderrDrain.interrupt() }
        runCatching { pidFile?.delete() }
        McpChildProcessHost.forget(this)
    }
}
