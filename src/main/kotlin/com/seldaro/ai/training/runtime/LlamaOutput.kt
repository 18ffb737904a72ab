package com.seldaro.ai.training.runtime

/**
 * Parsing of llama.cpp CLI output, kept as pure functions.
 */
object LlamaOutput {
    /** "build: 9001 (e42d4b414)" / "version: 9001 (e42d4b414)". */
    fun buildNumber(text: String): Long? {
        // The build form is tried first; a number too large for Long yields null without falling
        // back.
        Regex("""\bbuild(?::\s*|\s+)(\d+)""").find(text)?.let { return it.groupValues[1].toLongOrNull() }
        // MULTILINE lets ^ anchor at any line, and a following "(" is required.
        val match = Regex("""^\s*version:\s*(\d+)\s*\(""", RegexOption.MULTILINE).find(text)
        return match?.groupValues?.get(1)?.toLongOrNull()
    }

    /** The `Available devices:` listing of `--list-devices`. */
    fun parseDevices(text: String): List<LlamaDevice> {
        val lines = text.lines()
        val start = lines.indexOfFirst { it.trim().startsWith("Available devices") }
        if (start < 0) return emptyList()
        return buildList {
            lines.drop(start + 1).forEach { line ->
                val parsed = Regex("""^\s+([A-Za-z][A-Za-z0-9_\-]*\d*):\s*(.+)$""").matchEntire(line)
                if (parsed != null) {
                    add(LlamaDevice(parsed.groupValues[1], parsed.groupValues[2].trim()))
                } else if (line.isNotBlank()) {
                    // Blank lines are skipped; the first other non-device line ends the listing.
                    return@buildList
                }
            }
        }
    }

    /** Does a device id belong to the accelerator kind the user asked for? Metal devices print as "MTL<n>". */
    fun matchesExpected(
        expected: String,
        device: LlamaDevice,
    ): Boolean {
        val id = device.id.lowercase()
        // A case-insensitive prefix test, so "CUDA" matches "cuda0".
        return when (expected.lowercase()) {
            "metal" -> id.startsWith("mtl") || id.startsWith("metal")
            else -> id.startsWith(expected.lowercase())
        }
    }
}
