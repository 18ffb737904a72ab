package com.seldaro.ai.mcp

/**
 * Project scope for a pack: all projects, one project by name or path, or one project by id.
 */
sealed interface PackScope {
    data object AllProjects : PackScope
    /**
     * Building through of stores a trimmed, non-blank value, but the constructor itself accepts
     * any string.
     */
    data class Project(val nameOrPath: String) : PackScope
    data class ProjectId(val directoryId: Long) : PackScope

    companion object {
        /** Builds a scope from a raw nameOrPath (null/blank = all projects). */
        fun of(nameOrPath: String?): PackScope =
            nameOrPath?.trim()?.takeIf { it.isNotEmpty() }?.let { Project(it) } ?: AllProjects
    }
}
