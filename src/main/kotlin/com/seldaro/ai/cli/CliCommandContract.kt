package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Rows the list-shaped commands must carry, whoever is asked. */
private val KNOWLEDGE_ROW_KEYS: List<String> = listOf("id", "kind", "name", "summary", "origin")
/**
 * The same keys are required of both backends, even where the remote list adds running rows.
 */
private val AGENT_RUN_ROW_KEYS: List<String> = listOf("id", "status", "source", "model", "provider", "startedAt", "edits", "title")

private val TRAIN_JOB_ROW_KEYS: List<String> = listOf("id", "kind", "name", "state", "attempt", "terminal", "settled")

/** Rows a dataset listing carries. */
private val DATASET_ROW_KEYS: List<String> = listOf("id", "sha256", "rows", "size_bytes", "origin", "created_at")

/** Rows a registry listing carries. */
private val REGISTRY_ROW_KEYS: List<String> = listOf("id", "display_name", "origin", "kind", "format", "status")

/**
 * Which array each list-shaped command promises, and what a row under that array always
 * carries.
 */
data class ListShape(
    /** Under which key a JSON consumer finds the rows — their `jq` path is `.$rowsKey`. */
    val rowsKey: String,
    /** Keys every row must carry. Empty where the row shape is not this contract's to guarantee. */
    val rowKeys: List<String>,
    /** The `mode` a caller is owed next to the rows. */
    val carriesSearchMode: Boolean,
    /** Whether the payload echoes the `query` the caller gave. */
    val echoesQuery: Boolean = false,
    /** The flag whose presence makes the command something else entirely (the registry tree). */
    val exceptWithFlag: String? = null,
)

/**
 * Keyed by CommandId, one shape per command. `search` lists no row keys, so its rows pass the
 * per-row check whatever they contain.
 */
val LIST_SHAPED_COMMANDS: Map<CommandId, ListShape> = mapOf(
    CommandId("train.list") to ListShape(rowsKey = "jobs", rowKeys = TRAIN_JOB_ROW_KEYS, carriesSearchMode = false),
    CommandId("dataset.list") to ListShape(rowsKey = "datasets", rowKeys = DATASET_ROW_KEYS, carriesSearchMode = false),
    CommandId("model.list") to ListShape(rowsKey = "models", rowKeys = REGISTRY_ROW_KEYS, carriesSearchMode = false, exceptWithFlag = "cloud"),
    CommandId("search") to ListShape(rowsKey = "results", rowKeys = emptyList(), carriesSearchMode = true, echoesQuery = true),
    CommandId("knowledge.search") to ListShape(rowsKey = "results", rowKeys = KNOWLEDGE_ROW_KEYS, carriesSearchMode = true),
    CommandId("knowledge.list") to ListShape(rowsKey = "entries", rowKeys = KNOWLEDGE_ROW_KEYS, carriesSearchMode = false),
    CommandId("agent.runs") to ListShape(rowsKey = "runs", rowKeys = AGENT_RUN_ROW_KEYS, carriesSearchMode = false),
)

/** What `--limit 0` settles to before either backend is asked — the contract's own fact. */
internal val ZERO_LIMIT: ResolvedLimit = ResolvedLimit(requested = 0, effective = 0)

/**
 * Differences that must survive TOWARDS THE CALLER because they are true.
 *
 * This map does not contain all the differences between the two paths. It contains the
 * ones we will not delete, do not know how to delete, or refuse to delete by hiding a
 * fact from the person holding the terminal.
 */
val INTENTIONAL_BACKEND_DIFFERENCES: Map<CommandId, String> = mapOf(
    CommandId("status") to
        "The remote payload adds a `server` block carrying the app's own uptime and request " +
        "counters, which no in-process run has; every key in STATUS_PAYLOAD_KEYS is present on both.",
    CommandId("index.build") to
        "`pathCharset` and `countIsLowerBound` appear only on the embedded path, because they " +
        "describe the charset THIS process decodes directory entries with; on the remote path " +
        "the app's JVM walks the disk and this process's charset says nothing about what it saw.",
    CommandId("agent.runs") to
        "The remote list merges runs still executing in the app's memory with its persisted " +
        "history, so it can report a `running` row an in-process query cannot see; the row keys " +
        "are identical either way.",
    CommandId("edits.list") to
        "A staged edit lives in the PendingEditsStore of the process that staged it, so an embedded " +
        "run legitimately lists none of the app's — a property of running in a second process, not a gap.",
    CommandId("model.list") to
        "`--cloud` lists the static provider catalogue in-process and the app's OpenAI `/v1/models` " +
        "over HTTP, two different populations with different columns; the default registry listing " +
        "carries the same row keys on both.",
    CommandId("model.info") to
        "The `gguf` block is read from the model file by the embedded path; over HTTP it is whatever " +
        "the host's record route sends under that key, or null, because this process cannot open a " +
        "file on another machine.",
    CommandId("dataset.add") to
        "Without --name the embedded path hands the host path to the dataset store, which reads and " +
        "copies the file itself (origin `path`, a `.json` array converted); the remote path always " +
        "streams the bytes (origin `upload`, JSON Lines only), because the file is on this machine " +
        "and the store is not.",
    CommandId("model.import") to
        "Without --mode the embedded path inspects the path and picks the §15.3 default (a local " +
        "directory is referenced, a file or a removable volume copied); over HTTP the path is on " +
        "the other machine, so it cannot be inspected from here and the request says copy.",
    CommandId("train.doctor") to
        "`--measure-memcg` runs a CUDA allocation probe on the machine the CLI runs on, so only " +
        "the embedded path offers it; over HTTP it is refused with the ssh command that runs it on the host.",
)

/**
 * Which exit code a stable error code owes, on BOTH paths.
 */
val TRAINING_EXIT_CODES: Map<String, Int> = buildMap {
    // A code absent from this map makes trainingExitCode return null.
    put("job_interrupted", 6)
    put("license_not_accepted", 64)
    // Each spec or data fault maps to 2; for example `dataset_hash_mismatch` gives 2.
    for (code in listOf(
        "spec_invalid",
        "export_spec_invalid",
        "dataset_invalid",
        "dataset_hash_mismatch",
        "dataset_format_mismatch",
        "eval_gate_failed",
    )) put(code, 2)
    // Each code for a missing or unreachable capability or runtime maps to 5.
    for (code in listOf(
        "training_unavailable",
        "no_training_owner",
        "training_owner_elsewhere",
        "remote_unreachable",
        "unsupported_host",
        "capability_unmet",
        "accelerator_unavailable",
        "backend_unavailable",
        "runtime_not_provisioned",
        "inference_runtime_missing",
    )) put(code, 5)
}

/**
 * The shared guard: a transport chosen by neither side, or by both at once, is a usage
 * error — and it is answered before anything is opened, on either path.
 */
private fun mcpTransportRefusal(invocation: CommandInvocation): CliError? {
    // Every other command passes this guard untouched.
    if (invocation.spec.id != EXCLUSIVE_STDOUT_COMMAND) return null
    val stdio = invocation.flag("stdio")
    val http = invocation.flag("http")
    return when {
        stdio && http -> CliError(
            code = "bad_usage",
            message = "`mcp serve` was given both --stdio and --http; they are two transports, not two options.",
            hint = "Pass exactly one: --stdio for a client that spawned this process, --http for a listener.",
        )
        // Exactly one of the two flags must be set; neither is refused just like both.
        !stdio && !http -> CliError(
            code = "bad_usage",
            message = "`mcp serve` needs a transport.",
            hint = "Pass --stdio when an MCP client spawned this process and reads JSON-RPC from its " +
                "stdout, or --http to listen on 127.0.0.1:19281.",
        )
        else -> null
    }
}

/**
 * What an invocation is refused for before EITHER backend is consulted, so the identical
 * mistake gets the identical answer whichever backend would have served it.
 */
internal fun sharedUsageRefusal(invocation: CommandInvocation): CliError? =
    mcpTransportRefusal(invocation)
        ?: missingQueryRefusal(invocation)
        ?: unknownSearchModeRefusal(invocation)

/**
 * The query a search was given, from the joined free-argument string, trimmed.
 */
internal fun searchQueryOf(invocation: CommandInvocation): String =
    invocation.joinedArgs().trim()

/**
 * The mode actually in effect: absent means [SearchMode.HYBRID]. A value that is not a
 * [SearchMode] yields null.
 */
internal fun searchModeOf(invocation: CommandInvocation): SearchMode? {
    val word = invocation.optionOrDefault("mode") ?: SearchMode.HYBRID.wire
    // Lowercased so `--mode HYBRID` and `--mode hybrid` resolve to the same mode.
    return SearchMode.ofWire(word.lowercase())
}

/** Asking to search for nothing is not a search. */
private fun missingQueryRefusal(invocation: CommandInvocation): CliError? {
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return null
    if (!shape.echoesQuery) return null
    // The query is trimmed first, so a whitespace-only query is refused just like an absent one.
    return if (searchQueryOf(invocation).isEmpty()) missingArg("query") else null
}

/**
 * A `--mode` that names no [SearchMode] is refused before either backend runs.
 */
private fun unknownSearchModeRefusal(invocation: CommandInvocation): CliError? {
    // `!= true` covers both a command absent from LIST_SHAPED_COMMANDS and one that carries no
    // mode.
    if (LIST_SHAPED_COMMANDS[invocation.spec.id]?.carriesSearchMode != true) return null
    if (searchModeOf(invocation) != null) return null
    // Lowercased the same way searchModeOf looks it up, so the message shows the form that failed.
    val typed = invocation.optionOrDefault("mode").orEmpty().lowercase()
    return CliError(
        code = "bad_usage",
        message = "Unknown --mode '$typed'.",
        hint = searchModeRemedy(),
    )
}

/**
 * `--limit 0` reduces a list to nothing without asking anyone, so the answer is settled
 * here rather than by a backend.
 *
 * Only returned when the ANSWER is already settled — a mode that cannot be resolved has no
 * mode to attribute, and that mistake is the resolver's to report.
 */
internal fun zeroLimitAnswer(invocation: CommandInvocation): JsonObject? {
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return null
    // A limit that fails to resolve is not settled here; the invocation falls through to whichever
    // path reports that failure.
    val limit = runCatching { resolveLimit(invocation) }.getOrNull() ?: return null
    if (limit.effective != 0) return null

    // A mode that cannot be resolved returns null here, leaving the unknown-mode refusal to answer
    // instead of a settled empty list.
    val mode = if (shape.carriesSearchMode) searchModeOf(invocation) ?: return null else null
    val query = if (shape.echoesQuery) searchQueryOf(invocation) else null

    val base = buildJsonObject {
        // Mode and query are mutually exclusive in this object: for `search`, which carries both,
        // the query goes to attributedSearchPayload as an argument instead.
        if (mode != null) {
            put("mode", mode.wire)
            if (mode.usesEmbeddings) put("semanticProvider", JsonNull)
        } else if (query != null) {
            put("query", query)
        }
        put(shape.rowsKey, JsonArray(emptyList()))
    }
    // Non-search lists get `emptyReason: limit_zero`, the exact value requireListShape demands for
    // `--limit 0`.
    return if (query == null) JsonObject(base + ("emptyReason" to JsonPrimitive("limit_zero")))
    else attributedSearchPayload(base, query, 0, 0)
}

/**
 * Whether this invocation is answered before any backend is consulted.
 */
internal fun settledAboveTheBackend(invocation: CommandInvocation): Boolean =
    zeroLimitAnswer(invocation) != null

/**
 * Enforce the list contract on ONE backend's payload.
 *
 * [limit] is the resolved `--limit`, or null when none was resolved.
 */
internal fun requireListShape(
    backend: BackendKind,
    invocation: CommandInvocation,
    payload: JsonElement,
    limit: ResolvedLimit?,
) {
    // Commands not in LIST_SHAPED_COMMANDS carry no list contract and are not checked.
    val shape = LIST_SHAPED_COMMANDS[invocation.spec.id] ?: return
    // `--cloud` moves the registry command onto a different list of a different shape.
    if (shape.exceptWithFlag != null && invocation.flag(shape.exceptWithFlag)) return
    val command = invocation.spec.invocation
    // Each violation throws IllegalStateException, naming the backend and command.
    check(payload is JsonObject) { "$backend `$command` answered with ${payload::class.simpleName}, not a JSON object." }

    val rows = payload[shape.rowsKey]
    // A missing key and a non-array value under it fail alike.
    check(rows is JsonArray) {
        "$backend `$command` has no `${shape.rowsKey}` array; the other backend emits one, so " +
            "a consumer reading `.${shape.rowsKey}` gets nothing on this path (see LIST_SHAPED_COMMANDS)."
    }

    // A row that is not an object counts as having no keys, so it fails unless rowKeys is empty,
    // as for `search`. Extra keys never fail.
    for ((index, row) in rows.withIndex()) {
        val keys = (row as? kotlinx.serialization.json.JsonObject)?.keys.orEmpty()
        val missing = shape.rowKeys.filterNot { it in keys }
        check(missing.isEmpty()) {
            "$backend `$command` row $index is missing $missing. A backend may add row keys; " +
                "renaming or dropping one makes `jq` answer on one path and return nothing on the other."
        }
    }

    if (shape.carriesSearchMode) {
        // Only the key's presence is checked; its value, even JSON null, is not inspected.
        check("mode" in payload) {
            "$backend `$command` does not report `mode`; a caller cannot tell which of " +
                "${SEARCH_MODES.joinToString("/")} produced these rows."
        }
    }

    if (shape.echoesQuery) {
        check("query" in payload) {
            "$backend `$command` does not echo `query`; a caller cannot tell a query that matched " +
                "nothing from one that was mangled before this process started."
        }
        // Only `search` must explain an empty result; other lists may return an empty array with
        // no reason.
        if (rows.isEmpty()) {
            check("emptyReason" in payload) {
                "$backend `$command` returned an empty `${shape.rowsKey}` with no `emptyReason`."
            }
        }
    }

    // With `--limit 0` both conditions hold: no rows, and the reason names the limit rather than
    // an empty match.
    if (limit != null && limit.effective == 0) {
        check(rows.isEmpty()) {
            "$backend `$command` returned ${rows.size} row(s) for --limit 0."
        }
        // A missing, non-primitive or JSON null `emptyReason` reads as null and fails the check
        // below.
        val reason = (payload["emptyReason"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        check(reason == "limit_zero") {
            "$backend `$command` answered --limit 0 with emptyReason=$reason, expected limit_zero."
        }
    }
}

/** The code's exit code, or null for a code the contract does not name. */
internal fun trainingExitCode(code: String): Int? = TRAINING_EXIT_CODES[code]
