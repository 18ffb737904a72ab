@file:JvmName("SeldaroCliMainKt")

package com.seldaro.ai.cli

import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Environment override for the app endpoint (mirrors the `--endpoint` flag). */
public const val ENV_ENDPOINT: String = "SELDARO_ENDPOINT"

/** Error code for a command that no backend implements. */
public const val CODE_NOT_IMPLEMENTED: String = "not_implemented"

/** Error code for a failed verification. */
public const val CODE_VERIFICATION_FAILED: String = "verification_failed"

/** Error code for a failed agent run. */
public const val CODE_AGENT_ERROR: String = "agent_error"

/**
 * Shared JSON configuration for the CLI.
 *
 * Defaults are encoded so scripts always see the same keys, and absent optionals are omitted
 * rather than emitted as `null`.
 */
public val CLI_JSON: Json = Json {
    // Defaults are encoded so scripts always see the same keys.
    encodeDefaults = true
    // With this off, null optionals are left out of the output instead of being written as null.
    explicitNulls = false
    prettyPrint = false
}

/**
 * The replacement character the JVM substitutes for argv bytes it could not decode. A command line
 * containing it is refused rather than answered.
 */
private const val UNDECODABLE_MARKER = '\uFFFD'

/**
 * The field inside an envelope's payload that carries a help screen's text under `--json`, so the
 * screen still arrives as one JSON object.
 */
internal const val HELP_PAYLOAD_KEY: String = "help"

/**
 * Entry point. Runs [runCli] and exits with the code it returns.
 */
public fun main(args: Array<String>) {
    // The real stdout is wrapped as UTF-8 with autoflush so envelopes reach the reader as they are
    // written.
    val out = utf8Stdout(System.out)
    // Everything else that writes to System.out goes to stderr, keeping stdout for [runCli] alone.
    System.setOut(System.err)

    val status = try {
        runCli(args.toList(), out)
    } catch (t: Throwable) {
        // Reported on stderr so nothing non-JSON is spliced into the stdout stream.
        System.err.println("seldaro: ${t.message ?: t::class.simpleName} (internal)")
        // Exit 1 matches the code the "internal" error maps to.
        1
    }
    // The process exits only here, whether runCli returned or threw.
    exitProcess(status)
}

/**
 * Wraps [raw] as UTF-8 with autoflush.
 */
internal fun utf8Stdout(raw: OutputStream): PrintStream = PrintStream(raw, true, Charsets.UTF_8)

/** Returns a [CliError] if any argument carries bytes the JVM failed to decode, else null. */
internal fun undecodableArgError(argv: List<String>): CliError? {
    // Only the first offending argument is named, even when several are affected.
    val bad = argv.firstOrNull { it.contains(UNDECODABLE_MARKER) } ?: return null
    return CliError(
        code = "bad_usage",
        message = "The argument '$bad' reached seldaro with bytes the JVM could not decode: " +
            "argv is read with the platform locale's charset, and every byte it could not read " +
            "became U+FFFD before this process saw it. Answering it would answer a different " +
            "question than you asked.",
        hint = "Re-run under a UTF-8 locale, e.g. LC_ALL=C.UTF-8 seldaro …",
    )
}

/**
 * Parses and dispatches `argv`, rendering to [stdout].
 *
 * Output goes through [stdout], never [System.out]: [main] repoints the latter at stderr for the
 * whole life of the process.
 *
 * @return the process exit code. It never calls [exitProcess] itself.
 */
internal fun runCli(argv: List<String>, stdout: PrintStream): Int {
    // Checked before parsing, so no decision is made on tokens that were not read intact.
    val undecodable = undecodableArgError(argv)
    // This runs before parsing, so a token holding U+FFFD can never be matched as a flag or
    // command.
    if (undecodable != null) return reportParseFailure(argv, undecodable, stdout)

    val outcome = parseArgs(argv)
    return when (outcome) {
        is ParseOutcome.Success -> dispatch(outcome.invocation, stdout)
        is ParseOutcome.Failure -> reportParseFailure(argv, outcome.error, stdout)
        is ParseOutcome.HelpRequested -> reportHelp(outcome, argv, stdout)
    }
}

/**
 * Renders a help/version screen. Exit 0 even in `--json` mode: asking for help is not a failure.
 *
 * Under `--json` the screen arrives as a result envelope.
 */
private fun reportHelp(help: ParseOutcome.HelpRequested, argv: List<String>, stdout: PrintStream): Int {
    val text = renderHelp(help)
    // The help outcome carries no parsed globals, so the JSON mode is read from argv.
    if (!requestsJson(argv)) {
        stdout.println(text)
        return 0
    }
    // Only the JSON flag is set here. Every other global takes its default.
    EnvelopeRenderer(GlobalFlags(json = true), stdout).render(
        CliEnvelope(
            kind = EnvelopeKind.RESULT,
            command = envelopeCommand(help),
            backend = BackendKind.EMBEDDED,
            payload = JsonObject(mapOf(HELP_PAYLOAD_KEY to JsonPrimitive(text))),
        ),
    )
    // Help exits 0 in both modes.
    return 0
}

/**
 * Renders [error] using the mode the caller asked for.
 *
 * Under `--json` the failure is an envelope, so a script reading the stream sees it instead of
 * scraping stderr.
 */
private fun reportParseFailure(argv: List<String>, error: CliError, stdout: PrintStream): Int {
    // Parsing failed, so `--json` is detected directly from argv.
    val globals = GlobalFlags(json = requestsJson(argv))
    val command = envelopeCommand(argv)
    EnvelopeRenderer(globals, stdout).render(
        CliEnvelope(kind = EnvelopeKind.ERROR, command = command, backend = BackendKind.EMBEDDED, error = error),
    )
    return exitCodeForError(error.code)
}

/**
 * Selects the backend and runs [invocation].
 *
 * Auto mode (no override flag) probes the endpoint: reachable → [RemoteBackend], otherwise
 * [EmbeddedBackend]. `--debug` prints the verdict so the fallback is never unexplained.
 *
 * With `--local`/`--remote` the choice is explicit and no fallback occurs:
 * `--remote` against an unreachable endpoint is the `app_unreachable` error.
 */
private fun dispatch(invocation: CommandInvocation, stdout: PrintStream): Int {
    val globals = invocation.globals
    val ctx = DesktopCliContext(globals)
    val renderer = EnvelopeRenderer(globals, stdout)
    val command = invocation.spec.id.value

    val endpoint = resolveEndpoint(globals)
    val backend: CliBackend = when (globals.forceBackend) {
        // Forcing embedded skips the probe entirely, so no network call is made.
        BackendKind.EMBEDDED -> {
            ctx.debug("backend: embedded (forced by --local)")
            EmbeddedBackend(ctx)
        }
        BackendKind.REMOTE -> {
            ctx.debug("backend: probing $endpoint (forced by --remote)")
            // A forced remote run probes once and refuses on failure. It never falls back to
            // embedded.
            if (!runBlocking { probeLocalApi(endpoint) }) {
                return dispatchFail(
                    renderer,
                    command,
                    CliError(
                        code = "app_unreachable",
                        message = "--remote was requested but no Seldaro AI app answered at $endpoint.",
                        hint = "Start the desktop app, or drop --remote to run in-process.",
                    ),
                    BackendKind.REMOTE,
                )
            }
            RemoteBackend(ctx, endpoint)
        }
        null -> {
            // Auto mode probes exactly once, and its verdict picks the backend for the whole run.
            val reachable = runBlocking { probeLocalApi(endpoint) }
            ctx.debug(probeVerdict(endpoint, reachable))
            if (reachable) RemoteBackend(ctx, endpoint) else EmbeddedBackend(ctx)
        }
    }

    return runOnBackend(invocation, backend, stdout, renderer, ctx)
}

/**
 * Runs [invocation] on the already-selected [backend].
 *
 * Kept separate from [dispatch] so the refusal paths can be exercised against either backend with no
 * reachable endpoint.
 */
internal fun runOnBackend(
    invocation: CommandInvocation,
    backend: CliBackend,
    stdout: PrintStream,
    renderer: EnvelopeRenderer,
    ctx: CliContext,
): Int {
    val command = invocation.spec.id.value

    // The `finally` releases the exclusive-stdout reservation and closes the backend on every exit,
    // early returns and throws from [collect] included.
    return try {
        // The one refusal that needs no particular backend, checked ahead of the capability gate.
        sharedUsageRefusal(invocation)?.let { return runOnBackendFail(renderer, command, backend, it) }

        // Commands settled above the backend skip the capability gate; every other command must be
        // supported by the selected backend.
        if (!settledAboveTheBackend(invocation)) {
            // Only commands not settled above the backend reach this check.
            if (!backend.supports(invocation.spec.id)) {
                return runOnBackendFail(renderer, command, backend, unsupportedError(invocation.spec, backend.kind))
            }
        }

        // This comes after the capability gate, so a command the backend will refuse never prompts
        // for confirmation.
        if (invocation.spec.mutating) {
            val confirmed =
                runBlocking { ctx.confirm("This will modify state: ${invocation.spec.invocation}.") }
            if (!confirmed) {
                return runOnBackendFail(
                    renderer,
                    command,
                    backend,
                    CliError(
                        code = "confirmation_required",
                        message = "`${invocation.spec.invocation}` changes state and was not confirmed.",
                        hint = "Pass --yes to confirm non-interactively.",
                    ),
                )
            }
        }

        // A command that owns stdout for its run takes the exclusive reservation, and the envelope
        // stream moves to stderr before the command writes a byte.
        if (claimsExclusiveStdout(invocation)) {
            // The renderer moves to stderr before the stream is offered, so no envelope lands in
            // the command's stdout.
            renderer.handOverStdout()
            ExclusiveStdout.offer(stdout)
            ctx.debug(
                "stdout: reserved for `${invocation.spec.invocation} --stdio`; " +
                    "envelopes go to stderr for this run",
            )
        }

        runBlocking {
            // `collect` renders every envelope, including the terminal one, and runs inside the
            // `try` so teardown happens even when a backend throws mid-stream.
            collect(backend.execute(invocation), renderer, command, backend.kind)
        }
    } finally {
        // This also runs on refusals returned before any reservation was taken.
        ExclusiveStdout.release()
        // Failures from close are swallowed so they can't replace the exit code or the exception
        // already leaving the try.
        runBlocking { runCatching { backend.close() } }
    }
}

/**
 * Emits a refusal envelope for [backend] and returns the exit code for [error].
 */
private fun runOnBackendFail(
    renderer: EnvelopeRenderer,
    command: String,
    backend: CliBackend,
    error: CliError,
): Int {
    // The envelope names the backend that refused, so a script can tell which path declined the
    // command.
    renderer.render(CliEnvelope(kind = EnvelopeKind.ERROR, command = command, backend = backend.kind, error = error))
    return exitCodeForError(error.code)
}

/**
 * Treats the terminal result as exclusive: every preceding event is for observation only and the
 * terminal envelope alone determines the exit code. A stream that ends without a terminal envelope
 * is reported as `internal`, exit 1.
 */
private suspend fun collect(
    envelopes: Flow<CliEnvelope>,
    renderer: EnvelopeRenderer,
    command: String,
    backend: BackendKind,
): Int {
    var terminal: CliEnvelope? = null
    envelopes.collect { envelope ->
        renderer.render(envelope)
        if (envelope.kind != EnvelopeKind.EVENT) {
            // Events are rendered but never kept. Any other kind replaces the one before it, so
            // the last non-event envelope in the stream decides the exit code.
            terminal = envelope
        }
    }
    val result = terminal
    // An empty stream, or one made only of events, gets an error envelope here, so a script always
    // sees a terminal envelope.
    if (result == null) {
        // The error text names the command so an empty stream can still be traced to it.
        val error = CliError(code = "internal", message = "The $command backend produced no result.")
        renderer.render(CliEnvelope(kind = EnvelopeKind.ERROR, command = command, backend = backend, error = error))
        return 1
    }
    // An error envelope with no error object still maps through "internal", which gives exit 1.
    return if (result.kind == EnvelopeKind.ERROR) exitCodeForError(result.error?.code ?: "internal") else 0
}

/**
 * Refusal for a command the selected backend does not implement.
 */
internal fun unsupportedError(spec: CommandSpec, backend: BackendKind): CliError = CliError(
    code = "remote_unsupported",
    message = when (backend) {
        BackendKind.REMOTE ->
            RemoteBackend.UNSUPPORTED_WITH_REASON[spec.id]
                ?: "`${spec.invocation}` has no route on the running app."
        else -> "`${spec.invocation}` is not available on the ${backend.name.lowercase()} backend."
    },
    hint = otherBackendRemedy(spec),
)

/**
 * Names the other backend only when it actually implements the command.
 */
internal fun otherBackendRemedy(spec: CommandSpec): String = if (spec.id in EmbeddedBackend.IMPLEMENTED) {
    "Re-run with --local to execute it in-process."
} else {
    "No backend implements it: " +
        (EmbeddedBackend.UNIMPLEMENTED_WITH_REASON[spec.id]
            ?: "the embedded path has no handler for it either.")
}

/**
 * Maps a rendered error code to its process exit code.
 */
internal fun exitCodeForError(code: String): Int = when (code) {
    "not_authenticated" -> 4
    "bad_usage", "unknown_command", "confirmation_required" -> 64
    "app_unreachable", CODE_NOT_IMPLEMENTED, "app_launcher_missing", "remote_unsupported" -> 5
    // Exit codes group by cause: 64 for usage, 5 for an unavailable backend or route, 4 for
    // authentication, 2 for verification, 3 for agent failures, and 1 for everything else.
    CODE_VERIFICATION_FAILED -> 2
    CODE_AGENT_ERROR -> 3
    else -> 1
}

/** The `--debug` line for the discovery probe. */
internal fun probeVerdict(endpoint: String, reachable: Boolean): String = if (reachable) {
    "backend: remote ($endpoint answered /v1/status)"
} else {
    "backend: embedded ($endpoint did not answer /v1/status)"
}

/** Endpoint precedence: `--endpoint` flag, then `SELDARO_ENDPOINT`, then the local default. */
internal fun resolveEndpoint(globals: GlobalFlags, env: (String) -> String? = System::getenv): String =
    globals.endpoint?.takeIf { it.isNotBlank() }
        ?: env(ENV_ENDPOINT)?.takeIf { it.isNotBlank() }
        ?: "http://127.0.0.1:19280"

private const val MAX_CELL_WIDTH = 60

/**
 * Renders one streamed `event` payload as a single line of space-separated `key=value` pairs.
 * Empty values surface as the `...` placeholder.
 */
internal fun renderHumanEvent(payload: JsonElement?): String = when (payload) {
    // An absent event payload shows a placeholder, while an absent result payload (see
    // renderHumanResult) renders as an empty string.
    null, JsonNull -> "..."
    is JsonObject -> payload.entries.joinToString(" ") { (key, value) -> "$key=${scalar(value)}" }
    else -> scalar(payload)
}

/** `seldaro: <message> (<code>)` followed by `  <remedy>` when one is present. */
internal fun renderHumanError(error: CliError?): String {
    if (error == null) return "seldaro: unknown error"
    val head = "seldaro: ${error.message} (${error.code})"
    return error.hint?.let { "$head\n  $it" } ?: head
}

/**
 * Structural human rendering — `(none)` for empty, `key  value` pairs for an object, tables for
 * arrays of objects, and a scalar line for a primitive. Cells longer than [MAX_CELL_WIDTH] truncate
 * with an ellipsis.
 */
internal fun renderHumanResult(payload: JsonElement?): String = when (payload) {
    null, JsonNull -> ""
    is JsonPrimitive -> payload.content
    is JsonObject -> renderObject(payload)
    is JsonArray -> renderArray(payload)
}

private fun renderObject(obj: JsonObject): String = when {
    obj.isEmpty() -> "(none)"
    obj.size == 1 -> {
        // A lone object value falls through to renderPairs, so its key still shows.
        val only = obj.values.first()
        when (only) {
            is JsonArray -> renderArray(only)
            is JsonPrimitive -> only.content
            else -> renderPairs(obj)
        }
    }
    else -> {
        // A single array-valued entry among other fields renders as the other fields' pairs first,
        // a blank line, then the table.
        val arrayKey = obj.entries.singleOrNull { it.value is JsonArray }?.key
        if (arrayKey != null) {
            val scalars = JsonObject(obj.filterKeys { it != arrayKey })
            // The blank line separates the scalar pairs from the table. It is omitted when the
            // array is the only other field.
            val prefix = if (scalars.isEmpty()) "" else renderPairs(scalars) + "\n\n"
            prefix + renderArray(obj.getValue(arrayKey) as JsonArray)
        } else {
            renderPairs(obj)
        }
    }
}

private fun renderPairs(obj: JsonObject): String {
    // maxOf throws on an empty object. Every caller passes a non-empty one, since empty objects
    // are caught earlier and an empty remainder is skipped.
    val width = obj.keys.maxOf { it.length }
    return obj.entries.joinToString("\n") { (key, value) ->
        "${key.padEnd(width)}  ${scalar(value)}"
    }
}

private fun renderArray(array: JsonArray): String {
    // An empty array renders the same "(none)" as an empty object.
    if (array.isEmpty()) return "(none)"
    val rows = array.filterIsInstance<JsonObject>()
    // If any element is not an object, the whole array prints one scalar per line instead of a
    // table.
    if (rows.size != array.size) return array.joinToString("\n") { scalar(it) }
    // Columns take the order in which keys are first seen across rows. A row missing a key gets an
    // empty cell, because scalar renders null as "".
    val columns = rows.flatMap { it.keys }.distinct()
    val cells = rows.map { row -> columns.map { scalar(row[it]) } }
    // Each column is as wide as its header or its longest cell, whichever is larger. For example,
    // header "id" with cells "7" and "1234" gives width 4.
    val widths = columns.indices.map { index ->
        maxOf(columns[index].length, cells.maxOfOrNull { it[index].length } ?: 0)
    }
    val header = columns.indices.joinToString("  ") { columns[it].uppercase().padEnd(widths[it]) }
    // The trailing padding of the last column is trimmed so lines carry no trailing spaces.
    val body = cells.map { row -> row.indices.joinToString("  ") { row[it].padEnd(widths[it]) }.trimEnd() }
    return (listOf(header.trimEnd()) + body).joinToString("\n")
}

private fun scalar(value: JsonElement?): String {
    val text = when (value) {
        null, JsonNull -> ""
        // A JsonPrimitive's `content` is the raw value; `toString()` would re-quote strings.
        is JsonPrimitive -> value.content
        else -> value.toString()
    }.replace('\n', ' ').replace('\t', ' ')
    // Long values are cut to exactly MAX_CELL_WIDTH characters including the ellipsis, so a
    // 75-character value becomes its first 59 characters plus "…", 60 in all.
    return if (text.length <= MAX_CELL_WIDTH) text else text.take(MAX_CELL_WIDTH - 1) + "…"
}

/**
 * Renders a dispatch-level failure and returns its exit code, so [dispatch] stays a straight
 * sequence of checks.
 */
private fun dispatchFail(renderer: EnvelopeRenderer, command: String, error: CliError, backend: BackendKind): Int {
    renderer.render(CliEnvelope(kind = EnvelopeKind.ERROR, command = command, backend = backend, error = error))
    return exitCodeForError(error.code)
}
