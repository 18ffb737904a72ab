package com.seldaro.ai.training.probe

/** A host process: a PID plus any command string that could be read
 *  (null when ProcessHandle gave none). */
data class ProcessSnapshot(
    val pid: Long,
    val command: String?,
    /** Linux kernel process name from `/proc/<pid>/comm`, read only when
     *  [command] is null on Linux; null otherwise or when it can't be read. */
    val comm: String? = null,
)
