package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.DesktopOs

/**
 * Turns a trainer process's exit into a user-meaningful code. Classification
 * treats a SIGKILL death (shell convention `128 + signal`) as an OS kill, and
 * otherwise scans the stderr tail for a known fault signature and appends the
 * redacted last non-blank line.
 */
object ExitClassifier {
    data class Classification(val code: String, val signal: Int?, val message: String)

    // Ordered: the first matching pattern wins.
    private val PATTERNS: List<Pair<Regex, String>> = listOf(
        Regex("CUDA error|CUDA out of memory|cudaError", RegexOption.IGNORE_CASE) to "CUDA error",
        Regex("Segmentation fault|SIGSEGV") to "segmentation fault",
        Regex("ImportError|ModuleNotFoundError") to "import error",
        Regex("out of memory|MemoryError|Cannot allocate memory", RegexOption.IGNORE_CASE)
            to "out of memory",
    )

    private const val SIGKILL = 9

    /**
     * A null exitCode is reported as "?".
     */
    fun classify(exitCode: Int?, stderrTail: List<String>, os: DesktopOs): Classification {
        // A death-by-signal reports as 128+signal (shell convention).
        val signal = if (os.isPosix() && exitCode != null && exitCode > 128) exitCode - 128 else null
        // Exit 137 counts as a kill even off POSIX, where signal stays null, so the reported
        // signal falls back to SIGKILL.
        if (signal == SIGKILL || exitCode == 128 + SIGKILL) {
            return Classification(
                code = "killed_by_os",
                signal = signal ?: SIGKILL,
                message = "the trainer was killed (SIGKILL, exit ${exitCode ?: "?"}) without finishing — " +
                    "most likely the kernel's out-of-memory killer; the memory guard is the watchdog",
            )
        }
        // List order decides, not line order: "CUDA out of memory" reports as CUDA error, never as
        // out of memory.
        val snippet = PATTERNS.firstOrNull { (re, _) -> stderrTail.any { re.containsMatchIn(it) } }?.second
        // If redactLine returns null, the message gets no trailing line; otherwise the line is cut
        // to 300 characters.
        val lastLine = stderrTail.lastOrNull { it.isNotBlank() }?.trim()
            ?.let { JobLogReader.redactLine(it)?.take(300) }
        val message = buildString {
            append("the trainer exited with code ${exitCode ?: "?"} without a done line")
            if (snippet != null) append(" ($snippet)")
            if (lastLine != null) append(": ").append(lastLine)
        }
        return Classification(code = "trainer_crashed", signal = signal, message = message)
    }
}
