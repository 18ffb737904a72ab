package com.seldaro.ai.training.probe

import com.seldaro.ai.platform.DesktopOs
import java.io.File

/**
 * Process enumerator built on JVM ProcessHandle, which covers
 * Windows/macOS/Linux. When `info().command()` yields nothing, Linux falls
 * back to `/proc/<pid>/comm` for the process name.
 */
fun interface ProcessLister {
    fun list(): List<ProcessSnapshot>

    companion object {
        val Live: ProcessLister = ProcessLister {
            // The OS is checked once per list() call, not once per process.
            val linux = DesktopOs.current() == DesktopOs.LINUX
            ProcessHandle.allProcesses()
                .map { handle ->
                    val command = runCatching { handle.info().command().orElse(null) }.getOrNull()
                    val comm = if (command == null && linux) {
                        // An unreadable file, or a process that exits mid-scan, yields null rather
                        // than failing the whole listing.
                        runCatching { File("/proc/${handle.pid()}/comm").readText().trim() }.getOrNull()
                    } else {
                        null
                    }
                    // Every handle yields a snapshot, even when both command and comm are null.
                    ProcessSnapshot(handle.pid(), command, comm)
                }
                .toList()
        }
    }
}
