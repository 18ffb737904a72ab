@file:JvmName("CliCommandContractKt")

package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Row keys in the knowledge entry shape. */
private val KNOWLEDGE_ROW_KEYS = listOf("id", "kind", "name", "summary", "origin")

/**
 * Row keys in the shape `agent.runs` answers with.
 */
private val AGENT_RUN_ROW_KEYS = listOf("id", "status", "source", "model", "provider", "startedAt", "edits", "title")

/**
 * The list-shaped commands and the shape their answers must hold.
 *
 * A backend may *add* row keys, but must carry the ones listed here.
 */
internal val LIST_SHAPED_COMMANDS: Map<CommandId, ListShape> = mapOf(
    CommandId("search") to ListShape(
        rowsKey = "results", rowKeys = emptyList(), carriesSearchMode = true, echoesQuery = true,
    ),
    CommandId("knowledge.search") to ListShape(
        rowsKey = "results", rowKeys = KNOWLEDGE_ROW_KEYS, carriesSearchMode = true,
    ),
    // No search mode is carried, so `mode` is absent, not "hybrid".
    CommandId("knowledge.list") to ListShape(rowsKey = "entries", rowKeys = KNOWLEDGE_ROW_KEYS, carriesSearchMode = false),
    CommandId("agent.runs") to ListShape(rowsKey = "runs", rowKeys = AGENT_RUN_ROW_KEYS, carriesSearchMode = false),
)

/**
 * A resolved `--limit 0`.
 */
internal val ZERO_LIMIT = ResolvedLimit(requested = 0, effective = 0)

/**
 * Intentional differences between the two backends' `--json` payloads for the same command and the same on-disk state.
 */
internal val INTENTIONAL_BACKEND_DIFFERENCES: Map<CommandId, String> = mapOf(
    CommandId("status") to "The remote payload adds a `server` block carrying the app's own uptime and request counters, which no in-process run has; every key in STATUS_PAYLOAD_KEYS is present on both.",
    CommandId("index.build") to "`pathCharset` and `countIsLowerBound` appear only on the embedded path, because they describe the charset THIS process decodes directory entries with; on the remote path the app's JVM walks the disk and this process's charset says nothing about what it saw.",
    CommandId("agent.runs") to "The remote list merges runs still executing in the app's memory with its persisted history, so it can report a `running` row an in-process query cannot see; the row keys are identical either way.",
    CommandId("edits.list") to "A staged edit lives in the PendingEditsStore of the process that staged it, so an embedded run legitimately lists none of the app's — a property of running in a second process, not a gap.",
)

/**
 * The usage refusals every backend makes for the same invocation, or `null` for no refusal.
 */
internal fun sharedUsageRefusal(invocation: CommandInvocation): CliError? =
    mcpTransportRefusal(invocation)
        ?: missingQueryRefusal(invocation)
        ?: unknownSearchModeRefusal(invocation)

/** The query exactly as the command will search for it. */
internal fun searchQueryOf(invocation: CommandInvocation): String = invocation.joinedArgs().trim()

/** The requested search mode, `hybrid` by default, or `null` for an unknown value. */
internal fun searchModeOf(invocation: CommandInvocation): SearchMode? =
    SearchMode.ofWire((invocation.optionOrDefault("mode") ?: SearchMode.HYBRID.wire).lowercase())

/**
 * `mcp serve` needs exactly one of `--stdio` and `--http`.
 */
private fun mcpTransportRefusal(invocation: CommandInvocation): CliError? {
    // Only `mcp.serve` has a transport to check.
    if (invocation.spec.id != EXCLUSIVE_STDOUT_COMMAND) return null
    val stdio = invocation.flag(EXCLUSIVE_STDOUT_FLAG)
    val http = invocation.flag(EXCLUSIVE_STDOUT_CONFLICT_FLAG)
    // Exactly one transport passes. Both, or neither, is a usage refusal.
    return when {
        stdio && http -> CliError(
            code = "bad_usage",
            message = "`mcp serve` was given both --stdio and --http; they are two transports, not two options.",
            remedy = "Pass exactly one: --stdio for a client that spawned this process, --http for a listener.",
        )
        !stdio && !http -> CliError(
            code = "bad_usage",
            message = "`mcp serve` needs a transport.",
            remedy = "Pass --stdio when an MCP client spawned this process and reads JSON-RPC from its stdout, or --http to listen on 127.0.0.1:19281.",
        )
        else -> null
    }
}

/**
 * A command that echoes its query refuses to run without one.
 */
private fun missingQueryRefusal(invocation: CommandInvocation): CliError? {
    // Commands that are not list-shaped are never refused here.
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return null
    // The query is trimmed first, so a whitespace-only query counts as missing.
    if (!shape.echoesQuery || searchQueryOf(invocation).isNotEmpty()) return null
    return missingArg("query")
}

/**
 * A `--mode` that is not a known mode is refused by commands whose answers carry the mode.
 */
private fun unknownSearchModeRefusal(invocation: CommandInvocation): CliError? {
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return null
    if (!shape.carriesSearchMode) return null
    if (searchModeOf(invocation) != null) return null
    // A missing option shows as empty quotes. The value is lowercased, so `--mode Fuzzy` is
    // reported as 'fuzzy'.
    val typed = (invocation.optionOrDefault("mode") ?: "").lowercase()
    return CliError(
        code = "bad_usage",
        message = "Unknown --mode '$typed'.",
        remedy = searchModeRemedy(),
    )
}

/**
 * The answer a `--limit 0` list command owes, which is the same whichever backend would run it.
 *
 * `null` when the command is not list-shaped, the limit does not resolve, the limit is not zero, or the mode is unknown.
 */
internal fun zeroLimitAnswer(invocation: CommandInvocation): JsonObject? {
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return null
    // Any exception from resolveLimit is swallowed here; a limit that does not resolve means no
    // shared answer, so the invocation falls through to a backend.
    val limit = runCatching { resolveLimit(invocation) }.getOrNull() ?: return null
    // The decision is keyed on the effective limit, not the requested one.
    if (limit.effective != 0) return null

    // An unknown mode yields no answer at all rather than an empty list, so the refusal from
    // unknownSearchModeRefusal is what the caller sees.
    val mode = if (shape.carriesSearchMode) searchModeOf(invocation) ?: return null else null

    val query = if (shape.echoesQuery) searchQueryOf(invocation) else null
    val payload = buildJsonObject {
        // When the command carries a mode, the query is not put here; it reaches the payload only
        // through attributedSearchPayload.
        if (mode != null) {
            put("mode", mode.wire)
            // Embedding modes report `semanticProvider` as an explicit JSON null, because nothing
            // was searched.
            if (mode.usesEmbeddings) put("semanticProvider", JsonNull)
        } else if (query != null) {
            put("query", query)
        }
        put(shape.rowsKey, JsonArray(emptyList()))
    }
    // Non-echoing commands get `emptyReason` "limit_zero", which requireListShape later demands.
    // Echoing commands are shaped by attributedSearchPayload with zero scored and zero dropped
    // rows.
    return when (query) {
        null -> JsonObject(payload + mapOf("emptyReason" to JsonPrimitive("limit_zero")))
        else -> attributedSearchPayload(payload, query, rawScored = 0, predicateDropped = 0)
    }
}

/** Whether [zeroLimitAnswer] settles [invocation] without a backend. */
internal fun settledAboveTheBackend(invocation: CommandInvocation): Boolean = zeroLimitAnswer(invocation) != null

/**
 * Refuse an answer whose shape is not the one [LIST_SHAPED_COMMANDS] declares.
 */
internal fun requireListShape(backend: BackendKind, invocation: CommandInvocation, payload: JsonElement, limit: ResolvedLimit?) {
    // Commands not in LIST_SHAPED_COMMANDS pass unchecked.
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return
    val command = invocation.spec.invocation
    // check throws IllegalStateException; a wrong shape is a backend contract break, not a usage
    // error.
    check(payload is JsonObject) { "$backend `$command` answered with ${payload::class.simpleName}, not a JSON object." }
    val rows = payload[shape.rowsKey]
    check(rows is JsonArray) {
        "$backend `$command` has no `${shape.rowsKey}` array; the other backend emits one, so a consumer reading `.${shape.rowsKey}` gets nothing on this path (see LIST_SHAPED_COMMANDS)."
    }
    // Empty rowKeys, as for `search`, skips the per-row check entirely.
    if (shape.rowKeys.isNotEmpty()) {
        rows.forEachIndexed { index, row ->
            // Superset rather than equal: a backend may enrich a row.
            val keys = (row as? JsonObject)?.keys.orEmpty()
            // This is a list difference. A row that is not an object has no keys, so every
            // declared key is reported missing. For example, a row lacking `origin` yields
            // [origin].
            val missing = shape.rowKeys - keys
            check(missing.isEmpty()) {
                "$backend `$command` row $index is missing $missing. A backend may add row keys; renaming or dropping one makes `jq` answer on one path and return nothing on the other."
            }
        }
    }
    if (shape.carriesSearchMode) {
        check(payload.containsKey("mode")) {
            "$backend `$command` does not report `mode`; a caller cannot tell which of ${SEARCH_MODES.joinToString("/")} produced these rows."
        }
    }
    if (shape.echoesQuery) {
        check(payload.containsKey("query")) {
            "$backend `$command` does not echo `query`; a caller cannot tell a query that matched nothing from one that was mangled before this process started."
        }
        // Only query-echoing commands must explain an empty list.
        if (rows.isEmpty()) {
            check(payload.containsKey("emptyReason")) {
                "$backend `$command` returned an empty `${shape.rowsKey}` with no `emptyReason`."
            }
        }
    }

    // A `--limit 0` answer must be empty and say why.
    if (limit == null || limit.effective != 0) return
    // These checks run after the shape checks, so a malformed zero-limit answer fails on shape
    // first.
    check(rows.isEmpty()) { "$backend `$command` returned ${rows.size} row(s) for --limit 0." }
    val reason = (payload["emptyReason"] as? JsonPrimitive)?.contentOrNull
    check(reason == "limit_zero") {
        "$backend `$command` answered --limit 0 with emptyReason=$reason, expected limit_zero."
    }
}
