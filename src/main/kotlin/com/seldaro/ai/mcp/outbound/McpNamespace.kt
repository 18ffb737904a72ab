package com.seldaro.ai.mcp.outbound

import kotlin.text.Regex

/**
 * Rules for the short namespace of a remote MCP server.
 *
 * It is sanitized so it only ever holds lowercase letters, digits, and hyphens, at most 24 characters.
 */
object McpNamespace {
    /**
     * The first character must be a letter or digit, and the whole name is 1 to 24 characters.
     */
    val PATTERN = Regex("^[a-z0-9][a-z0-9-]{0,23}$")

    /** Whether [namespace] is already a valid namespace (lowercase letters, digits, and hyphens). */
    fun isValid(namespace: String): Boolean = PATTERN.matches(namespace)

    /**
     * Sanitizes a loose [raw] label into a namespace, or `null` when no usable characters remain.
     * Keeps the part after the last '/', lowercases, replaces unsafe characters with hyphens, and
     * caps the length at 24.
     */
    fun sanitize(raw: String): String? {
        // For "org/My Server" this keeps "My Server", which becomes "my-server". A trailing '/'
        // leaves a blank tail, so the whole label is used.
        val base = raw.substringAfterLast('/').ifBlank { raw }
        val candidate = base.lowercase()
            .map { ch -> if (ch in 'a'..'z' || ch in '0'..'9') ch else '-' }
            .joinToString("")
            .trim('-')
            .take(24)
            .trimEnd('-')
        return candidate.takeIf { isValid(it) }
    }
}
