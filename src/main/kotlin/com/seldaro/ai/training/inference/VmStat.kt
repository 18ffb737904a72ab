package com.seldaro.ai.training.inference

/**
 * Pure parser for `vm_stat` output.
 *
 * Example input:
 * ```
 * Mach Virtual Memory Statistics: (page size of 16384 bytes)
 * Pages free:      1500000.
 * Pages inactive:  2000000.
 * Pages speculative:  100000.
 * ```
 */
internal object VmStat {
    /** `page size of N bytes` from the header line. */
    private val PAGE_SIZE = Regex("""page size of (\d+) bytes""")
    /** A `Pages <name>: <count>.` line. */
    private val LINE = Regex("""^Pages ([a-z -]+):\s+(\d+)\.?\s*$""")

    fun parse(text: String, totalBytes: Long?): HostMemory {
        val pageSize = PAGE_SIZE.find(text)?.groupValues?.get(1)?.toLongOrNull()
        val pages = mutableMapOf<String, Long>()
        for (raw in text.lineSequence()) {
            // Trimmed first so indented lines still match the anchored pattern.
            val m = LINE.find(raw.trim()) ?: continue
            pages[m.groupValues[1].trim()] = m.groupValues[2].toLong()
        }
        val free = pages["free"]
        val inactive = pages["inactive"]
        // A missing speculative count adds nothing.
        val speculative = pages["speculative"] ?: 0L
        // With the header example this is (1500000 + 2000000 + 100000) × 16384 = 58,982,400,000
        // bytes. Without a page size, free or inactive count it stays null rather than guessing.
        val available =
            if (pageSize != null && free != null && inactive != null) (free + inactive + speculative) * pageSize
            else null
        return HostMemory(totalBytes, available, "vm_stat")
    }
}
