package com.seldaro.ai.engine

import java.time.Instant

/**
 * Point-in-time view of one OS process, captured from [ProcessHandle.info] before
 * any identity proof is applied.
 *
 * Every field may be absent: the platform reports what it allows, and absence
 * must be treated as "cannot prove identity", never as "assume identity".
 */
internal data class EngineProcessSnapshot(
    val pid: Long,
    /** Program as the OS reports it. */
    val command: String?,
    val arguments: List<String>?,
    /** Owning account as reported by the platform. */
    val user: String?,
    val startInstant: Instant?,
    val parentPid: Long?,
    val parentAlive: Boolean,
    val parentCommand: String?,
) {
    /** What the user sees, e.g. `seldaro-ai-engine (pid 4123)`. */
    val summary: String
        get() = "${command?.takeIf { it.isNotBlank() } ?: "an unidentified program"} (pid $pid)"

    /** The live parent in the same form, e.g. `launchd (pid 1)`; null when there is none. */
    val parentSummary: String?
        get() {
            val ppid = parentPid ?: return null
            // A dead parent yields null, while isOrphanOrOurs treats the same case as orphaned.
            if (!parentAlive) return null
            // A blank command is treated as unknown, as isEngine does.
            val name = parentCommand?.takeIf { it.isNotBlank() }
                ?: if (ppid == 1L) "init/launchd, i.e. orphaned" else "an unidentified program"
            return "$name (pid $ppid)"
        }

    /** Value immediately following [flag] in the captured argument vector, if any. */
    fun argumentAfter(flag: String): String? {
        val args = arguments ?: return null
        val i = args.indexOf(flag)
        // Only the first occurrence of the flag counts. If the flag is the last element, the
        // result is null. For example, [--port, 8080] gives "8080" for --port.
        return if (i >= 0 && i + 1 < args.size) args[i + 1] else null
    }
}
