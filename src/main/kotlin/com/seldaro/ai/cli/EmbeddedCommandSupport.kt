package com.seldaro.ai.cli

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ProjectPaths
import com.seldaro.ai.model.TextSearchResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Connect timeout, in milliseconds, for the port probe in [tcpReachable]. */
private const val PORT_PROBE_TIMEOUT_MS = 300

/** Usage error for a missing required argument. */
fun missingArg(name: String): CliError =
    CliError("bad_usage", "Missing required argument <$name>.")

/** Encodes a nullable model value; anything unrecognised is quoted as text, never dropped. */
fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

/** Resolves the `--repo` checkout path, defaulting to the working directory. */
fun repoPath(invocation: CommandInvocation): String {
    val given = invocation.optionOrDefault("repo") ?: "."
    // This is checked before the directory test so that a blank value gets its own message.
    if (given.isBlank()) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--repo was given a blank value (\"$given\"), which names no directory.",
                "Pass a path, e.g. `--repo /path/to/checkout`, or omit --repo to use the default `.`."
            )
        )
    }
    // A relative path resolves against the process working directory.
    val directory = java.io.File(given)
    if (!directory.isDirectory) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--repo is not a directory: \"$given\" (resolved to ${directory.absolutePath})."
            )
        )
    }
    // Fall back to the absolute path when the canonical one cannot be resolved.
    return runCatching { directory.canonicalPath }.getOrElse { directory.absolutePath }
}

/** Shapes `{ mode, results: [...] }` for keyword search hits. */
fun keywordSearchPayload(mode: String, hits: List<TextSearchResult>): JsonObject = buildJsonObject {
    put("mode", mode)
    putJsonArray("results") {
        hits.forEach {
            // Each hit contributes only its relative path.
            addJsonObject { put("path", it.relativePath) }
        }
    }
}

/**
 * Validates the `--limit` this invocation carries, or returns null for a command that
 * declares no `--limit` or was not given one.
 *
 * A negative limit fails; a limit above 100 is capped to 100.
 */
fun resolveLimit(invocation: CommandInvocation): ResolvedLimit? {
    // A command without a declared `--limit` yields null even if a limit value was supplied.
    if (invocation.spec.options.none { it.name == "limit" }) return null
    val requested = invocation.intOption("limit") ?: return null
    if (requested < 0) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--limit must be 0 or greater; got $requested. A negative limit is not \"no limit\": SQLite reads it as unbounded and returns the whole table.",
                "Pass a value between 0 and 100, or omit --limit for the default."
            )
        )
    }
    // Keeps both values: a request of 250 yields requested 250 and effective 100, while 0 stays 0
    // on both sides.
    return ResolvedLimit(requested, requested.coerceAtMost(100))
}

/**
 * Replaces the invocation's `--limit` with the effective value of [limit], or returns the
 * invocation unchanged when [limit] is null.
 */
fun CommandInvocation.withResolvedLimit(limit: ResolvedLimit?): CommandInvocation =
    if (limit == null) this
    else copy(options = options + ("limit" to limit.effective.toString()))

/**
 * Labels a JSON object payload whose limit was capped with the requested and effective
 * limits.
 */
fun annotateLimit(payload: JsonElement, limit: ResolvedLimit?): JsonElement {
    // Arrays and other non-object payloads, and limits that were not capped, pass through
    // unchanged.
    if (limit == null || !limit.capped || payload !is JsonObject) return payload
    return JsonObject(
        payload + mapOf(
            "requestedLimit" to JsonPrimitive(limit.requested),
            "effectiveLimit" to JsonPrimitive(limit.effective),
            "limitCapped" to JsonPrimitive(true)
        )
    )
}

/** Finds the indexed directory whose path matches `--repo`, if the repo is indexed. */
suspend fun directoryFor(
    repository: AppDataRepository,
    repoPath: String
): com.seldaro.ai.model.IndexedDirectory? {
    // Both the stored paths and `--repo` go through `ProjectPaths.canonical`, so they are compared
    // in the same form. The first match wins.
    val wanted = ProjectPaths.canonical(repoPath)
    return repository.fetchAllDirectories().firstOrNull {
        ProjectPaths.canonical(it.path) == wanted
    }
}

/** Whether anything is already accepting connections on [port]. */
fun tcpReachable(port: Int): Boolean = try {
    // `use` closes the socket whether the connect succeeds or throws. Only IPv4 loopback is
    // probed.
    java.net.Socket().use { socket ->
        socket.connect(
            java.net.InetSocketAddress("127.0.0.1", port),
            PORT_PROBE_TIMEOUT_MS
        )
        true
    }
} catch (_: Exception) {
    // A refused connection, a timeout after 300 ms or any other connect error all count as
    // unreachable.
    false
}
