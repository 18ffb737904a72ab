package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonElement

/**
 * The seam between a training handler and its output: events, progress and debug lines, positional
 * arguments and stdin all go through here instead of straight to the process streams.
 */
class TrainingCommandIo(
    val invocation: CommandInvocation,
    val cli: CliContext,
    private val emit: suspend (JsonElement) -> Unit,
    private val stdin: () -> ByteArray = { System.`in`.readBytes() },
) {
    // Null until stdin is read. Afterwards it holds what stdin was read for, which the second-read
    // error quotes.
    private var stdinTaken: String? = null

    val json: Boolean get() = invocation.globals.json

    /** Emit one event through the supplied emitter. */
    suspend fun event(payload: JsonElement) = emit(payload)

    /** Progress line, delegated to the CLI context. */
    fun progress(line: String) = cli.progress(line)

    /** Diagnostic line, delegated to the CLI context. */
    fun debug(line: String) = cli.debug(line)

    /** Positional argument `index`, or a usage error naming what was expected there. */
    fun arg(index: Int, name: String): String =
        invocation.args.getOrNull(index)?.takeIf { it.isNotBlank() }
            ?: throw CliFailure(missingArg(name))

    /**
     * The whole of stdin. It can be taken only once; a second request fails with a usage error that
     * names what it was already taken for.
     */
    fun readStdin(what: String): ByteArray {
        stdinTaken?.let { prior ->
            throw CliFailure(
                CliError(
                    code = "bad_usage",
                    message = "stdin can be read once; it is already $prior, so it cannot also be $what.",
                    hint = "Pass one of them as a file instead of `-`.",
                ),
            )
        }
        // Marked before reading, so a read that throws still counts as taken and a later request
        // fails.
        stdinTaken = what
        // The default reader blocks until stdin reaches end of input.
        return stdin.invoke()
    }
}
