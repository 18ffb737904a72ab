package com.seldaro.ai.platform

import java.io.File
import kotlin.io.readText

/**
 * Reads Linux's `/proc/net/tcp` and `/proc/net/tcp6` directly; returns
 * null when a file can't be read.
 */
object SystemProcNetSource : ProcNetSource {
    override fun tcp4(): String? = readOrNull("/proc/net/tcp")
    override fun tcp6(): String? = readOrNull("/proc/net/tcp6")

    /**
     * A missing file or read error, as on non-Linux hosts, becomes null rather than an exception.
     */
    private fun readOrNull(path: String): String? = runCatching {
        File(path).readText()
    }.getOrNull()
}
