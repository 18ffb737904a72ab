package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.DesktopOs
import java.io.File
import java.lang.management.ManagementFactory

/** Reads the host's physical memory; see [HostMemory]. */
fun interface HostMemoryProbe {
    fun read(): HostMemory

    companion object {
        fun system(os: DesktopOs = DesktopOs.current()): HostMemoryProbe = HostMemoryProbe {
            if (os == DesktopOs.LINUX) {
                // A read or parse failure falls through to the MXBean instead of throwing.
                val fromProcMeminfo = runCatching { File("/proc/meminfo").readText() }.getOrNull()
                    ?.let(::parseMeminfo)
                if (fromProcMeminfo != null) return@HostMemoryProbe fromProcMeminfo
            }
            val sunBean = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
            // Total must be positive and free non-negative; anything else is reported as unknown.
            // When the cast fails, both fields are null.
            HostMemory(
                totalBytes = sunBean?.totalMemorySize?.takeIf { it > 0 },
                availableBytes = sunBean?.freeMemorySize?.takeIf { it >= 0 },
            )
        }

        /** Parses `/proc/meminfo` text (`MemTotal` / `MemAvailable`, KiB). Null when both are absent. */
        fun parseMeminfo(text: String?): HostMemory? {
            if (text.isNullOrBlank()) return null
            // Example: "MemTotal:       16384256 kB" gives 16384256 * 1024 = 16777478144 bytes; a
            // missing key or non-numeric value gives null.
            fun kb(key: String): Long? = text.lineSequence()
                .firstOrNull { it.startsWith("$key:") }
                ?.substringAfter(':')
                ?.trim()
                ?.substringBefore(' ')
                ?.toLongOrNull()
                ?.times(1024)
            val total = kb("MemTotal")
            val available = kb("MemAvailable")
            return if (total == null && available == null) null else HostMemory(total, available)
        }
    }
}
