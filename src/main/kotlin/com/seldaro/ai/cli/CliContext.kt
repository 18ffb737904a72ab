package com.seldaro.ai.cli

/** User-facing I/O available to a CLI command. */
interface CliContext {
    /** A human-facing status line (e.g. "downloading model…"). */
    fun progress(line: String)

    /** A diagnostic line. */
    fun debug(line: String)

    /** Ask the operator to confirm a destructive action. */
    suspend fun confirm(prompt: String): Boolean
}
