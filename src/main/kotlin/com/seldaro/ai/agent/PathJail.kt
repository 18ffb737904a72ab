package com.seldaro.ai.agent

import com.seldaro.ai.platform.canonicalizePath
import com.seldaro.ai.platform.normalizePath
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Jail roots that admit every absolute path: `/` normalises to an empty root, which
 * [jailPathInside] treats as containing anything starting with `/`.
 */
val UNJAILED: List<String> = listOf("/")

private val WINDOWS_DRIVE = Regex("^[A-Za-z]:[\\\\/]")

/** Cap so a very long string is never treated as a path. */
private const val MAX_PATH_CHARS = 4096

/**
 * Whether [value] looks path-shaped enough to jail, and so whether [jailPath] will run
 * against it.
 *
 * Absolute paths, `~`, UNC and drive-anchored paths, and anything with a `..` segment are
 * path-shaped. Empty strings, strings over [MAX_PATH_CHARS] and strings containing a
 * newline, carriage return or tab are not.
 */
fun looksLikeAPath(value: String): Boolean {
    if (value.isEmpty() || value.length > MAX_PATH_CHARS) return false
    // A real path doesn't contain a control character.
    if (value.any { it == '\n' || it == '\r' || it == '\t' }) return false

    val anchored = value.startsWith("/") || value == "~" || value.startsWith("~/") ||
        // UNC paths and drive letters count as anchored too.
        value.startsWith("\\\\") || value.contains(WINDOWS_DRIVE)
    if (anchored) return true

    // A string carrying a `..` segment, split on either separator, is path-shaped however
    // it is anchored.
    return value.split('/', '\\').any { it == ".." }
}

/**
 * Resolve [path] and reject anything that escapes [jailRoots].
 *
 * `..` segments that survive [normalization][normalizePath] are refused outright. Then the
 * path must sit beneath a root, then [canonicalize] must not carry it outside one (a symlink
 * inside the jail pointing out).
 *
 * [canonicalize] defaults to [canonicalizePath].
 *
 * @param jailRoots The authorised directories. **Empty refuses** — not, as an empty prefix
 *   list alone would, allow.
 * @param mode Whether the caller intends to mutate. [PathJailMode.Write] additionally refuses
 *   the root itself as a target and requires the path's parent to resolve inside the jail.
 * @param pointer RFC 6901 location of [path] within the arguments, carried into a refusal so
 *   it says *which* field escaped.
 */
fun jailPath(
    path: String,
    jailRoots: List<String>,
    mode: PathJailMode = PathJailMode.Read,
    pointer: String = "",
    canonicalize: (String) -> String = ::canonicalizePath,
): PathJailVerdict {
    if (path.isEmpty()) return PathJailVerdict.Refused("Invalid path: empty", pointer)

    // Reject any `..` segment that remains after normalising.
    val normalised = normalizePath(path)
    if (normalised.split('/').any { it == ".." }) {
        return PathJailVerdict.Refused("Refused: path contains '..' segments after normalisation", pointer)
    }

    if (jailRoots.isEmpty()) {
        return PathJailVerdict.Refused("Refused: no directory is authorised for this call", pointer)
    }

    val roots = jailRoots.map { normalizePath(it).trimEnd('/') }
    if (!jailPathInside(roots, normalised)) {
        return PathJailVerdict.Refused("Refused: path is outside all indexed directories", pointer)
    }

    // A symlink inside the jail must not resolve to a location outside it.
    val canonical = canonicalize(path)
    if (canonical != path && !jailPathInside(roots, normalizePath(canonical))) {
        return PathJailVerdict.Refused(
            "Refused: path resolves via symlink to a location outside all indexed directories",
            pointer,
        )
    }

    if (mode == PathJailMode.Write) {
        // Writing to a jail root itself is refused.
        if (roots.any { it.isNotEmpty() && normalised == it }) {
            return PathJailVerdict.Refused(
                "Refused: refusing to write to an indexed directory root itself",
                pointer,
            )
        }
        // The parent directory is what gets written through, so its canonical form must
        // also sit inside the jail.
        val parent = normalised.substringBeforeLast('/', missingDelimiterValue = "")
        if (parent.isNotEmpty()) {
            val canonicalParent = normalizePath(canonicalize(parent))
            if (!jailPathInside(roots, canonicalParent)) {
                return PathJailVerdict.Refused(
                    "Refused: parent directory resolves via symlink outside all indexed directories",
                    pointer,
                )
            }
        }
    }
    return PathJailVerdict.Allowed
}

/**
 * `true` if [candidate] is one of [roots] or a descendant of one. An empty root admits any
 * absolute path.
 *
 * The trailing slash in the prefix test is load-bearing: without it, an indexed
 * `/data/proj` would admit a sibling `/data/project-secret`.
 */
private fun jailPathInside(roots: List<String>, candidate: String): Boolean =
    roots.any { root ->
        if (root.isEmpty()) candidate.startsWith("/")
        else candidate == root || candidate.startsWith("$root/")
    }

/** How deep the sweep descends into nested arguments. */
private const val MAX_SWEEP_DEPTH = 32

/**
 * The argument sweep: walk every string leaf in [arguments] and demand each one that looks
 * path-shaped ([looksLikeAPath]) resolve inside [jailRoots]. A string that is not
 * path-shaped is left alone. The first refusal wins; arguments nested deeper than
 * [MAX_SWEEP_DEPTH] are refused.
 *
 * `Refused` carries the RFC 6901 pointer it was found at.
 */
fun sweepArguments(
    arguments: JsonObject,
    jailRoots: List<String>,
    mode: PathJailMode = PathJailMode.Read,
    canonicalize: (String) -> String = ::canonicalizePath,
): PathJailVerdict {
    var verdict: PathJailVerdict = PathJailVerdict.Allowed
    val complete = arguments.forEachStringLeaf { pointer, value ->
        if (verdict is PathJailVerdict.Refused) return@forEachStringLeaf
        if (!looksLikeAPath(value)) return@forEachStringLeaf
        verdict = jailPath(
            path = value,
            jailRoots = jailRoots,
            mode = mode,
            pointer = pointer,
            canonicalize = canonicalize,
        )
    }
    // Leaves past MAX_SWEEP_DEPTH were never checked, so the arguments cannot be allowed.
    if (!complete && verdict is PathJailVerdict.Allowed) {
        return PathJailVerdict.Refused("Refused: arguments nest deeper than $MAX_SWEEP_DEPTH levels")
    }
    return verdict
}

/**
 * [PathJailMode.Write] for an unknown tool, one that writes or deletes paths, or an opaque
 * one; [PathJailMode.Read] otherwise.
 */
fun modeFor(descriptor: ToolDescriptor?): PathJailMode =
    if (descriptor == null || descriptor.capabilities.any {
            it == Capability.PATH_WRITE || it == Capability.PATH_DELETE
        } || descriptor.isOpaque
    ) {
        PathJailMode.Write
    } else {
        PathJailMode.Read
    }

/** Every string leaf with its RFC 6901 pointer; false when the walk stopped at [MAX_SWEEP_DEPTH]. */
private fun JsonObject.forEachStringLeaf(visit: (pointer: String, value: String) -> Unit): Boolean =
    forEachStringLeafWalk(visit, this, pointer = "", depth = 0)

private fun forEachStringLeafWalk(
    visit: (pointer: String, value: String) -> Unit,
    node: JsonElement,
    pointer: String,
    depth: Int,
): Boolean {
    if (depth > MAX_SWEEP_DEPTH) return false
    return when (node) {
        is JsonObject -> node.all { (key, value) ->
            forEachStringLeafWalk(visit, value, "$pointer/${escapePointer(key)}", depth + 1)
        }
        is JsonArray -> node.withIndex().all { (index, value) ->
            forEachStringLeafWalk(visit, value, "$pointer/$index", depth + 1)
        }
        is JsonPrimitive -> { if (node.isString) visit(pointer, node.content); true }
    }
}

private fun escapePointer(key: String) = key.replace("~", "~0").replace("/", "~1")
