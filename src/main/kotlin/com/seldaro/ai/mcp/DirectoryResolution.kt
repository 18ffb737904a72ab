package com.seldaro.ai.mcp

/**
 * Outcome of resolving a `directory_name` argument against the
 * indexed directories.
 *
 * @property [NotRequested] — caller passed no `directory_name`.
 * @property [Resolved] — an indexed directory matched.
 * @property [NotFound] — caller passed a name that no indexed
 *   directory answers to; carries the indexed-name list.
 */
internal sealed interface DirectoryResolution {
    /**
     * Being a data object, one shared instance exists, so `==` and `is` checks give the same
     * answer.
     */
    data object NotRequested : DirectoryResolution
    data class Resolved(val directoryId: Long) : DirectoryResolution
    /**
     * Keeps the name exactly as requested beside the indexed names.
     */
    data class NotFound(
        val requested: String,
        val indexedNames: List<String>,
    ) : DirectoryResolution
}
