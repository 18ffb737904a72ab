package com.seldaro.ai.cli

/** Outcome of one tool invocation. */
internal data class ServiceCommandResult(
    /** The exit code; null when the tool could not start or had to be killed for overrunning. */
    val exitCode: Int?,
    /** The combined output (stdout and stderr), or a short reason when there is no exit code. */
    val output: String,
) {
    /**
     * Both a null exit code and any nonzero code count as failure.
     */
    val ok: Boolean get() = exitCode == 0
}
