package com.seldaro.ai.training.inference

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ShortRun
import java.io.File

/**
 * The real host probe.
 *
 * * **Linux** reads `/proc/meminfo` — local, no subprocess. If that fails, the JVM's numbers
 *   are used.
 * * **macOS** asks `vm_stat` through [ShortRun]: a minimal env and a deadline. If it fails or
 *   yields no available figure, the JVM's numbers are used.
 * * **Windows** and other systems use what the JVM reports.
 */
class SystemHostMemoryProbe(
    private val os: DesktopOs = DesktopOs.current(),
    private val procMeminfo: File = File("/proc/meminfo"),
) : HostMemoryProbe {

    override suspend fun read(): HostMemory = when (os) {
        // Any error reading or parsing /proc/meminfo, including a missing file, falls back to the
        // JVM's numbers.
        DesktopOs.LINUX -> runCatching { MemInfo.parse(procMeminfo.readText()) }.getOrElse { jvm() }
        DesktopOs.MACOS -> vmStat() ?: jvm()
        DesktopOs.WINDOWS, DesktopOs.OTHER -> jvm()
    }

    private suspend fun vmStat(): HostMemory? {
        val r = ShortRun.run(
            argv = listOf("vm_stat"),
            // vm_stat needs nothing from the environment.
            env = ChildEnv.base(os = os),
            timeoutMillis = VM_STAT_TIMEOUT_MILLIS,
        )
        if (!r.succeeded) {
            Logger.w("MemoryBudget", "vm_stat failed (exit ${r.exitCode}, timedOut=${r.timedOut}); using the JVM's numbers")
            return null
        }
        val parsed = VmStat.parse(r.stdout, totalBytes = totalFromJvm())
        // Output without an available figure counts as a failure, so read() falls back to the
        // JVM's numbers instead of returning a partial macOS result.
        return parsed.takeIf { it.availableBytes != null }
    }

    /** What the JVM can report without spawning anything. */
    private fun jvm(): HostMemory {
        // The cast gives null on JVMs without the com.sun extension, and both figures are then
        // null.
        val bean = kotlin.runCatching {
            java.lang.management.ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean
        }.getOrNull()
        // Zero or negative sizes become null, meaning unknown rather than a measured zero.
        return HostMemory(
            totalBytes = bean?.totalMemorySize?.takeIf { it > 0 },
            availableBytes = bean?.freeMemorySize?.takeIf { it > 0 },
            source = "jvm",
        )
    }

    private fun totalFromJvm(): Long? =
        kotlin.runCatching {
            (java.lang.management.ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize
        }.getOrNull()?.takeIf { it > 0 }

    private companion object {
        const val VM_STAT_TIMEOUT_MILLIS = 5_000L
    }
}
