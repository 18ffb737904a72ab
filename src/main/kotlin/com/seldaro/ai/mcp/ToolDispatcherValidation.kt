package com.seldaro.ai.mcp

import com.seldaro.ai.platform.IndexedDirsVerdict
import com.seldaro.ai.platform.normalizePath
import com.seldaro.ai.platform.validateIndexedDirsPath
import kotlinx.serialization.json.JsonObject

// ── Limits & allow-lists ────────────────────────────────────────────────────

val IDENTIFIER_REGEX = Regex("[A-Za-z_][A-Za-z0-9_]{0,127}")

/**
 * Dots and asterisks are allowed for qualified and wildcard filters. The length is capped at 256.
 */
val TEST_FILTER_REGEX = Regex("[A-Za-z0-9_.*]{1,256}")

val ALLOWED_TEST_RUNNERS: Set<String> =
    setOf(
        "gradlew",
        "gradle",
        "mvn",
        "npm",
        "pnpm",
        "yarn",
        "pytest",
        "cargo",
        "go",
        "dotnet",
        "make",
    )

val NPM_STYLE_TEST_RUNNERS: Set<String> = setOf("npm", "pnpm", "yarn")
val NPM_STYLE_ALLOWED_SUBCOMMANDS: Set<String> = setOf("test", "run")
val TEST_ONLY_SUBCOMMAND_RUNNERS: Set<String> = setOf("cargo", "go", "dotnet")

fun ToolDispatcherImpl.textResult(text: String): ToolCallResult = ToolCallResult(content = listOf(ToolContent(text = text)))

fun ToolDispatcherImpl.errorResult(text: String): ToolCallResult =
    ToolCallResult(content = listOf(ToolContent(text = text)), isError = true)

fun ToolDispatcherImpl.stringOrNull(args: JsonObject?, key: String): String? = args.stringOrNull(key)

fun ToolDispatcherImpl.intOrNull(args: JsonObject?, key: String): Int? = args.intOrNull(key)

fun ToolDispatcherImpl.booleanOrNull(args: JsonObject?, key: String): Boolean? = args.booleanOrNull(key)

/**
 * Resolve an optional [directoryName] hint into a typed [DirectoryResolution].
 *
 * Match rules: case-insensitive exact match on `name`, or trailing match on
 * `path` (forward- or back-slash separators).
 *
 * After a match is found, the directories are fetched a second time and the
 * matched row must still be present before the resolution is trusted.
 */
internal suspend fun ToolDispatcherImpl.resolveDirectory(directoryName: String?): DirectoryResolution {
    val trimmed = directoryName?.trim()
    // A hint that is only whitespace counts as no hint, not as a failed lookup.
    if (trimmed.isNullOrEmpty()) return DirectoryResolution.NotRequested

    val matches = repository.fetchAllDirectories()
    val match =
        matches.firstOrNull {
            // A path match needs a separator before the hint, so "app" matches "/src/app" but not
            // "/src/myapp". When several rows match, the first in repository order wins.
            it.name.equals(trimmed, ignoreCase = true) ||
                it.path.endsWith("/$trimmed") ||
                it.path.endsWith("\\$trimmed")
        }
    if (match == null) {
        return DirectoryResolution.NotFound(requested = trimmed, indexedNames = matches.map { it.name })
    }

    // Independent re-check: confirm the row didn't vanish between calls.
    val isStillValid =
        repository.fetchAllDirectories().any { it.id == match.id }
    if (!isStillValid) {
        // The name list still comes from the first fetch, so it may include the row that just
        // disappeared.
        return DirectoryResolution.NotFound(requested = trimmed, indexedNames = matches.map { it.name })
    }

    return DirectoryResolution.Resolved(match.id)
}

/** Render a [DirectoryResolution.NotFound] as a user-facing error string. */
internal fun DirectoryResolution.NotFound.refusalText(): String =
    buildString {
        append("Directory '$requested' is not indexed.")
        if (indexedNames.isEmpty()) {
            append(" No directories are indexed yet.")
        } else {
            append(" Indexed directories: ")
            // Names are sorted so the message does not depend on repository order.
            append(indexedNames.sorted().joinToString(", "))
            append(".")
        }
    }

/**
 * Bound a model-supplied `limit` to `[1, 1000]`, defaulting to 100 when absent.
 * Negatives and zero are clamped up to 1.
 */
fun ToolDispatcherImpl.clampResultLimit(raw: Int?): Long =
    (raw ?: 100).coerceIn(1, 1000).toLong()

/**
 * Check [path] against the indexed directory paths. Returns an error string
 * (to surface to the model) when rejected and null when allowed.
 *
 * The path verdict comes from [com.seldaro.ai.platform.validateIndexedDirsPath];
 * this wrapper only supplies the indexed directory paths from the repository.
 */
suspend fun ToolDispatcherImpl.validateSafePath(path: String): String? {
    val allDirs = repository.fetchAllDirectories()
    // Directories are fetched on every call, so a newly indexed directory is accepted without any
    // cached state.
    return when (val verdict = validateIndexedDirsPath(path, allDirs.map { it.path })) {
        is IndexedDirsVerdict.Allowed -> null
        is IndexedDirsVerdict.Refused -> verdict.reason
    }
}

fun ToolDispatcherImpl.normalisePath(path: String): String = normalizePath(path)
