package com.seldaro.ai.cli

import java.io.PrintStream
import java.util.Locale
import kotlin.io.readlnOrNull

/** [CliContext] backed by stderr + an optional console prompt, honouring the global flags. */
class DesktopCliContext(
    private val globals: GlobalFlags,
    private val err: PrintStream = System.err,
    private val interactive: Boolean = System.console() != null,
    private val readAnswer: () -> String? = { readlnOrNull() },
) : CliContext {
    override fun progress(line: String) {
        if (globals.quiet) return
        err.println(line)
    }

    override fun debug(line: String) {
        if (!globals.verbose) return
        err.println("[debug] $line")
    }

    override suspend fun confirm(prompt: String): Boolean {
        // assumeYes wins even without a console, so scripted runs proceed.
        if (globals.assumeYes) return true
        // Without a console nobody can answer, so the prompt is treated as declined.
        if (!interactive) return false
        // The prompt goes to stderr, leaving stdout untouched.
        err.print("$prompt [y/N] ")
        // print adds no newline, so flush makes the prompt appear before the read blocks.
        err.flush()
        // Null at end of input, an empty line or any other reply counts as no; Locale.ROOT keeps
        // lowercasing independent of the default locale.
        val answer = readAnswer()?.trim()?.lowercase(Locale.ROOT)
        return answer == "y" || answer == "yes"
    }
}
