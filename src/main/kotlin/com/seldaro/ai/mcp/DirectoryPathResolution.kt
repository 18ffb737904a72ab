package com.seldaro.ai.mcp

/** Outcome of resolving a requested directory name against the indexed directories. */
sealed interface DirectoryPathResolution {
    data class Resolved(val path: String) : DirectoryPathResolution
    data object NoneIndexed : DirectoryPathResolution
    data class Ambiguous(val indexedNames: List<String>) : DirectoryPathResolution
    /**
     * Unlike Ambiguous, this keeps the requested name alongside the indexed names.
     */
    data class NotFound(val requested: String, val indexedNames: List<String>) : DirectoryPathResolution
}
