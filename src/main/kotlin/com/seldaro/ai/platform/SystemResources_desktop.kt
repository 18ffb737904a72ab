package com.seldaro.ai.platform

import java.io.File
import java.lang.management.ManagementFactory

/**
 * Desktop `actual`. Reads the usable bytes of the volume containing [path]
 * via [File.getUsableSpace], starting from the nearest existing ancestor of
 * [path]. Returns `null` for a blank path, when no ancestor exists, or when
 * the lookup fails.
 */
fun freeDiskSpaceBytes(path: String): Long? {
    // Checked first because File("") resolves to the working directory and would otherwise report
    // that volume.
    if (path.isBlank()) return null
    return runCatching {
        // Made absolute so the parent walk does not end early at null for a relative path such as
        // "data".
        val target = File(path).absoluteFile
        // usableSpace can be lower than free space, because it accounts for what this process may
        // write.
        val anchor = generateSequence(target) { it.parentFile }
            .firstOrNull { it.exists() }
        // A null anchor means no ancestor of the path exists — return null.
        anchor?.usableSpace
    }.getOrNull()
}

/**
 * Desktop `actual`. Reads the total physical memory from
 * `com.sun.management.OperatingSystemMXBean`. Returns `null` when that bean
 * is not available, the lookup fails, or the reported size is not positive.
 */
fun totalSystemMemoryBytes(): Long? {
    return runCatching {
        val os = ManagementFactory.getOperatingSystemMXBean()
        // The platform bean is not guaranteed to implement the
        // com.sun.management extension, hence the safe cast.
        val sunOs = os as? com.sun.management.OperatingSystemMXBean
        // A value of zero or less is reported as unknown (null), not as a size.
        sunOs?.totalMemorySize?.takeIf { it > 0L }
    }.getOrNull()
}
