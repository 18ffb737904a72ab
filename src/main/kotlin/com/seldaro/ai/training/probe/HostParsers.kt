package com.seldaro.ai.training.probe

import java.util.Locale

/**
 * Pure parsers that turn raw probe output (`nvidia-smi`, `/proc/meminfo`,
 * `vm_stat`, `reg query`, `/etc/os-release`, `rocminfo`, ...) into plain values.
 *
 * Every parser takes plain text and returns a plain value; nothing here
 * touches the OS.
 *
 * NVIDIA fields parse defensively: nvidia-smi prints some columns as the
 * literal `[N/A]`/`[Not Supported]`, and such values become null rather
 * than crashes or zeros.
 */
object HostParsers {

    private const val MIB = 1024L * 1024L
    private val COMPUTE_CAPABILITY = Regex("""^\d+\.\d+$""")

    /**
     * Parses `nvidia-smi --query-gpu=name,driver_version,compute_cap,memory.total
     * --format=csv,noheader` output. Lines are split from the right so a GPU
     * name containing commas survives intact; `[N/A]`/`[Not Supported]` fields
     * become null; lines without all four columns are skipped.
     */
    fun parseNvidiaSmiCsv(text: String): List<NvidiaGpu> = text.lineSequence()
        .mapNotNull { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@mapNotNull null
            val fields = line.split(',').map(String::trim)
            // Fewer than four fields means there is no name plus three value columns, so the line
            // is dropped.
            if (fields.size < 4) return@mapNotNull null
            val memoryRaw = fields.last()
            val computeCapRaw = fields[fields.size - 2]
            val driverRaw = fields[fields.size - 3]
            // Every field but the last three is rejoined as the name, so a name containing commas
            // survives. For "Tesla, V100, 535.1, 8.0, 16384" the name is "Tesla, V100". Any
            // spacing around its commas becomes ", ".
            val name = fields.subList(0, fields.size - 3).joinToString(", ")
            // A line starting with a comma leaves an empty name and is dropped.
            if (name.isEmpty()) return@mapNotNull null
            // Memory is read as a bare MiB number, so 16384 gives 17179869184 bytes. Text that
            // isn't a plain number gives null.
            NvidiaGpu(
                name = name,
                driver = driverRaw.available(),
                computeCapability = computeCapRaw.available()
                    ?.takeIf { COMPUTE_CAPABILITY.matches(it) },
                memoryBytes = memoryRaw.available()?.toDoubleOrNull()?.let { (it * MIB).toLong() },
            )
        }.toList()

    /** The value itself, or null when it is one of nvidia-smi's placeholders ([N/A], [Not Supported], ...). */
    private fun String.available(): String? = takeIf { value -> !value.isNotAvailable() }

    private fun String.isNotAvailable(): Boolean {
        // The value is trimmed and lowercased first, so "[N/A]" and " [Not Supported] " both
        // match. An empty value counts as unavailable too.
        val value = trim().lowercase(Locale.ROOT)
        return value.isEmpty() ||
            value == "[n/a]" ||
            value == "n/a" ||
            value.startsWith("[not supported") ||
            value == "[unknown error]"
    }

    /** Parses `/proc/meminfo`; missing fields stay null. */
    fun parseMeminfo(text: String): MemorySnapshot {
        val kb = HashMap<String, Long>()
        // Lines that don't match "Name: digits kB" are skipped. If a key repeats, the last one
        // wins.
        text.lineSequence().forEach { line ->
            val match = Regex("""^(\w+):\s+(\d+)\s*kB""").find(line.trim()) ?: return@forEach
            // kB is taken as 1024 bytes, so 16384 kB becomes 16777216 bytes.
            kb[match.groupValues[1]] = match.groupValues[2].toLong() * 1024
        }
        return MemorySnapshot(
            totalBytes = kb["MemTotal"],
            availableBytes = kb["MemAvailable"],
            swapFreeBytes = kb["SwapFree"],
            source = "/proc/meminfo",
        )
    }

    /**
     * Parses `vm_stat` output: available = (free + inactive + speculative)
     * pages × page size. Returns null when the page size or the free or
     * inactive page count is missing; a missing speculative count counts as 0.
     */
    fun parseVmStatAvailable(text: String): Long? {
        val pageSize = Regex("""page size of (\d+) bytes""").find(text)?.groupValues?.get(1)?.toLongOrNull()
            ?: return null
        val free = text.vmStatPages("free") ?: return null
        val inactive = text.vmStatPages("inactive") ?: return null
        val speculative = text.vmStatPages("speculative") ?: 0L
        // With free 1000, inactive 500, speculative 100 and a page size of 16384, this returns
        // 1600 × 16384 = 26214400 bytes.
        return (free + inactive + speculative) * pageSize
    }

    /**
     * Parses one REG_DWORD value out of `reg query` output; null when the
     * value is absent.
     */
    fun parseRegQueryDword(text: String, name: String): Long? =
        Regex(
            """^\s*${Regex.escape(name)}\s+REG_DWORD\s+0x([0-9a-fA-F]+)\s*$""",
            RegexOption.MULTILINE,
        ).find(text)?.groupValues?.get(1)?.toLongOrNull(16)

    /** Splits whitespace-separated cgroup controller names into a set. */
    fun parseCgroupControllers(text: String): Set<String> =
        text.trim().split(Regex("\\s+")).filter(String::isNotEmpty).toSet()

    /** Parses the `Uid:` line of `/proc/self/status` (real uid is the first of four). */
    fun parseUid(text: String): Long? =
        Regex("""^Uid:\s+(\d+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1)?.toLongOrNull()

    fun parseOsReleasePrettyName(text: String): String? = text.shellVar("PRETTY_NAME")

    /** DGX OS version from `DGX_OTA_VERSION`, falling back to `DGX_SWBUILD_VERSION`. */
    fun parseDgxRelease(text: String): String? =
        text.shellVar("DGX_OTA_VERSION")
            ?.let { "DGX OS $it" }
            ?: text.shellVar("DGX_SWBUILD_VERSION")?.let { "DGX OS $it" }

    /** First CPU model line present (x86 `model name`, ARM `Model`, fallback `Hardware`). */
    fun parseCpuinfoModel(text: String): String? {
        // List order sets the priority, so `model name` wins over `Model` when both are present.
        for (label in listOf("model name", "Model", "Hardware")) {
            val value = Regex(
                """^${Regex.escape(label)}\s*:\s*(.+)$""",
                RegexOption.MULTILINE,
            ).find(text)?.groupValues?.get(1)?.trim()
            // An empty value falls through to the next label instead of being returned.
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /** Extracts distinct ROCm `gfx*` agent names (e.g. `gfx942`, `gfx90a`) from `rocminfo` output. */
    fun parseRocminfoAgents(text: String): List<String> =
        Regex("""^\s*Name:\s+(gfx[0-9a-z]+)\s*$""", RegexOption.MULTILINE)
            .findAll(text)
            .map { it.groupValues[1] }
            .distinct()
            .toList()

    /**
     * Counts `Runner.Listener` and `Runner.Worker` processes by executable
     * basename (without `.exe`), falling back to the trimmed process name when
     * no command is known.
     */
    fun countCiRunners(processes: List<ProcessSnapshot>): CiRunnerCount {
        var listeners = 0
        var workers = 0
        for (process in processes) {
            // Both '/' and '\' are stripped, so POSIX and Windows paths reduce to the same
            // basename. A known command takes precedence over comm.
            val tail = process.command?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.removeSuffix(".exe")
                ?: process.comm?.trim()
                ?: continue
            // Every other process name is ignored.
            when (tail) {
                "Runner.Listener" -> listeners++
                "Runner.Worker" -> workers++
            }
        }
        return CiRunnerCount(listeners = listeners, workers = workers)
    }

    /** Reads `NAME=value` / `NAME="value"` out of shell-style KEY=VALUE text. */
    private fun String.shellVar(name: String): String? {
        val match = Regex(
            """^\s*${Regex.escape(name)}\s*=\s*(.*)$""",
            RegexOption.MULTILINE,
        ).find(this) ?: return null
        val raw = match.groupValues[1].trim()
        // Quotes are stripped only when they form a matching pair, so `"abc` is kept as written.
        val unquoted = if (raw.length >= 2 && (raw.first() == '"' && raw.last() == '"' || raw.first() == '\'' && raw.last() == '\'')) {
            raw.substring(1, raw.length - 1)
        } else {
            raw
        }
        // A value that is empty after unquoting, such as PRETTY_NAME="", yields null.
        return unquoted.trim().takeIf(String::isNotEmpty)
    }

    /**
     * The trailing period that vm_stat prints after each count is optional. The label is inserted
     * unescaped, so it must contain no regex metacharacters.
     */
    private fun String.vmStatPages(label: String): Long? =
        Regex("""^Pages $label:\s+(\d+)\.?\s*$""", RegexOption.MULTILINE)
            .find(this)?.groupValues?.get(1)?.toLongOrNull()
}
