package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.process.ShortRunOutput

/** The last 4000 characters of output, for the failure row. Null when there was nothing to show. */
internal fun ShortRunOutput.tail(): String? =
    stderrTail.ifBlank { stdout }.takeLast(4000).ifBlank { null }

/**
 * A plain reason for a step that failed: whether the helper never launched, the step hung, or the
 * step exited, with the last non-blank line of its output when there is one.
 */
internal fun ShortRunOutput.why(what: String, timeoutMillis: Long): String = when {
    spawnError != null -> "$what could not start: $spawnError"
    // Integer division truncates, so 1500 ms reads "1 s" and anything under 1000 ms reads "0 s".
    timedOut -> "$what did not finish within ${timeoutMillis / 1000} s and was killed"
    else -> {
        // Stdout is used only when stderr is blank; the last non-blank line is capped at 300
        // characters.
        val detail = stderrTail.ifBlank { stdout }
            .lineSequence().lastOrNull { it.isNotBlank() }?.trim()?.take(300)
        "$what exited $exitCode" + (detail?.let { ": $it" } ?: "")
    }
}
