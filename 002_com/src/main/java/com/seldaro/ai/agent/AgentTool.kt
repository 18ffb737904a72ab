package com.seldaro.ai.agent

import com.seldaro.ai.platform.normalizePathSegments
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Normalizes the segments of [path] via [normalizePathSegments]; returns null
 * when the path is refused.
 */
fun validateReadablePath(path: String): String? = normalizePathSegments(path)

// ---------------------------------------------------------------------------
// Path safety helpers
// ---------------------------------------------------------------------------

/**
 * Rejects absolute paths (unless [allowAbsolute] is set), any `..`, and
 * embedded NUL characters; otherwise returns [path] unchanged.
 */
private fun validateSafePath(path: String, allowAbsolute: Boolean = false): String? {
    // Only a leading '/' marks a path as absolute here.
    if (!allowAbsolute && path.startsWith("/")) return null
    // Any ".." substring is refused, including names like "a..b", not only parent-directory
    // segments.
    if (path.contains("..")) return null
    if (path.contains('\u0000')) return null
    return path
}

/**
 * Checks [path] against [indexedDirs]. Returns the normalized path when the
 * verdict is allowed and null when it is refused.
 */
fun validateSafePath(path: String, indexedDirs: List<String>): String? {
    return when (val verdict = com.seldaro.ai.platform.validateIndexedDirsPath(path, indexedDirs)) {
        is com.seldaro.ai.platform.IndexedDirsVerdict.Allowed -> verdict.normalizedPath
        is com.seldaro.ai.platform.IndexedDirsVerdict.Refused -> null
    }
}

/**
 * Returns a [ScopedToolRegistry] view of this registry for [agent], passing
 * along the optional [audit] sink and [principal]. A null [agent] returns the
 * registry unchanged.
 */
fun ToolRegistry.scopedTo(
    agent: AgentDefinition?,
    audit: ToolAuditSink? = null,
    principal: Principal? = null
): ToolRegistry {
    // A null agent skips scoping entirely, so any audit sink and principal passed in are ignored.
    if (agent == null) return this
    return ScopedToolRegistry(this, agent, audit, principal)
}

/**
 * Returns the string content of the primitive stored under [key], or null when
 * the key is missing or its value is not a primitive.
 */
fun JsonObject.stringOrNull(key: String): String? {
    val element = this[key] ?: return null
    // JsonNull is a primitive with no content, so an explicit null also yields null; numbers and
    // booleans yield their text.
    return (element as? JsonPrimitive)?.contentOrNull
}

/**
 * Returns the primitive stored under [key] as an [Int], or null when the key is
 * missing, its value is not a primitive, or it is not an integer.
 */
fun JsonObject.intOrNull(key: String): Int? {
    val element = this[key] ?: return null
    // Numbers outside the Int range yield null rather than being truncated.
    return (element as? JsonPrimitive)?.intOrNull
}
