package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * A least-privilege boundary for tool calls. A tool call is denied unless it is in
 * [allowedTools] (when non-null), and ANY shell-exec tool is blocked unless [allowExec].
 * Mutating a path is denied unless it matches one of [writePathGlobs] (when non-null).
 * A null [allowedTools] / [writePathGlobs] means "no restriction on that axis".
 */
@Serializable
data class ToolScope(
    val allowedTools: List<String>? = null,
    val writePathGlobs: List<String>? = null,
    val allowExec: Boolean = false,
) {
    /** Whether the tool [name] may be called; shell-exec tools are withheld unless [allowExec]. */
    fun allowsTool(name: String): Boolean {
        // The exec gate runs before the allowlist, so naming "shell" or "run_command" in
        // allowedTools still denies them unless allowExec is set.
        if (!allowExec && name in EXEC_TOOL_NAMES) return false
        // A null list allows every tool; an empty list denies every tool.
        return allowedTools?.contains(name) ?: true
    }

    /** Whether mutating [path] is permitted by [writePathGlobs] (any glob matching suffices). */
    fun allowsWritePath(path: String): Boolean {
        val globs = writePathGlobs ?: return true
        // Regex.matches needs the whole path to match, not a substring. An empty glob list denies
        // every path.
        return globs.any { globToRegex(it).matches(path) }
    }

    /**
     * move_file lists both source and destination, so both count as write targets.
     */
    companion object {
        /** Tools treated as shell-exec for the [allowExec] gate. */
        val EXEC_TOOL_NAMES: Set<String> = setOf("run_command", "shell")

        /** Known write tools and the arguments carrying their target paths. */
        val WRITE_TOOL_PATH_ARGS: Map<String, List<String>> = mapOf(
            "write_file" to listOf("path"),
            "edit_file" to listOf("path"),
            "create_file" to listOf("path"),
            "append_to_file" to listOf("path"),
            "move_file" to listOf("source", "destination"),
        )
    }
}

/**
 * A path glob as a whole-path [Regex]: `**` matches across `/`, `*` and `?` stay within one
 * segment, everything else is literal.
 */
internal fun globToRegex(glob: String): Regex {
    val sb = StringBuilder()
    var i = 0
    while (i < glob.length) {
        val c = glob[i]
        when {
            c == '*' && glob.getOrNull(i + 1) == '*' -> { sb.append(".*"); i++ }
            c == '*' -> sb.append("[^/]*")
            c == '?' -> sb.append("[^/]")
            else -> sb.append(Regex.escape(c.toString()))
        }
        i++
    }
    return Regex(sb.toString())
}
