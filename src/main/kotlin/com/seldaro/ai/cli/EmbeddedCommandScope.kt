package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonElement

import org.koin.core.Koin

/**
 * Everything a command routine may reach for: the Koin graph, the CLI context,
 * the invocation and the event emitter.
 */
class EmbeddedCommandScope(
    val graph: Koin,
    val cli: CliContext,
    val invocation: CommandInvocation,
    private val events: suspend (JsonElement) -> Unit,
) {
    /**
     * Suspends until the emitter given at construction has handled the payload.
     */
    suspend fun event(payload: JsonElement) = events(payload)

    /**
     * Progress and debug lines go through the CLI context.
     */
    fun progress(line: String) = cli.progress(line)
    fun debug(line: String) = cli.debug(line)

    /** Positional argument [index], or an error naming it. */
    fun arg(index: Int, name: String): String =
        invocation.args.getOrNull(index)?.takeIf { it.isNotBlank() } ?: throw CliFailure(missingArg(name))

    /** The trimmed joined arguments, or an error naming [name] when there are none. */
    fun joinedArgs(name: String): String =
        invocation.joinedArgs().trim().ifEmpty { throw CliFailure(missingArg(name)) }
}
