package com.seldaro.ai.platform

interface ProcessRunner {

    val isSupported: Boolean

    /**
     * Run a command. The first element of [args] is the executable name;
     * the rest are positional arguments.
     *
     * @param args        executable and arguments
     * @param workdir     working directory, or null to inherit
     * @param timeoutMs   wall-clock timeout (default 60s)
     * @param maxOutputBytes cap on the captured output
     */
    suspend fun execute(
        args: List<String>,
        workdir: String? = null,
        timeoutMs: Long = 60_000,
        maxOutputBytes: Long = 16 * 1024 * 1024,
    ): ProcessResult

    /**
     * argv entry — preferred. The first element is the program; the rest are
     * passed verbatim as separate argv entries.
     */
    suspend fun executeArgv(
        argv: List<String>,
        workingDirectory: String? = null
    ): ProcessResult {
        // Empty argv returns exit code 1 without calling execute, since there is no program to
        // run.
        if (argv.isEmpty()) return ProcessResult(1, "", "Empty argv")
        return execute(argv, workingDirectory)
    }

    /**
     * Convenience: split a single command string on whitespace into argv.
     * No quoting is supported.
     */
    @Deprecated("Use argv form to avoid shell injection and quoting bugs.", ReplaceWith("execute(command.split(\" \"), workingDirectory)"))
    suspend fun execute(
        command: String,
        workingDirectory: String? = null
    ): ProcessResult {
        // Splits on runs of whitespace and drops empty tokens, so "  ls   -l " gives [ls, -l].
        // Quotes are not honoured. A blank command yields an empty list.
        val parts = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return execute(parts, workingDirectory)
    }
}
