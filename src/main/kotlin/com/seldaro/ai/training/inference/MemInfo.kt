/*
 * Parses /proc/meminfo text into HostMemory total and available bytes; any key that is absent
 * yields a null field.
 */
package com.seldaro.ai.training.inference

/**
 * Parser for the `/proc/meminfo` text format, kept as a pure function for
 * direct JVM-side testing.
 */
object MemInfo {
    fun parse(text: String): HostMemory {
        val values = HashMap<String, Long>()
        for (line in text.lineSequence()) {
            val colon = line.indexOf(':')
            // Skips lines with no colon or an empty key; lines with non-numeric values are skipped
            // by the elvis continue below.
            if (colon <= 0) continue
            val key = line.substring(0, colon).trim()
            val number = line.substring(colon + 1).trim()
                .substringBefore(' ').toLongOrNull() ?: continue
            val unit = line.substring(colon + 1).trim()
                .substringAfter(' ', "").trim().lowercase()
            // A "kB" unit is multiplied by 1024, so "MemTotal: 2048 kB" becomes 2097152; values
            // without a unit are stored as they are.
            values[key] = if (unit == "kb") number * 1024 else number
        }
        return HostMemory(
            totalBytes = values["MemTotal"],
            availableBytes = values["MemAvailable"],
            source = "/proc/meminfo",
        )
    }
}
