package com.seldaro.ai.engine

/**
 * Outcome of deleting an install directory. The InUse result carries what still blocks the
 * removal so callers can show it, not just a boolean.
 */
sealed interface InstallDirRemoval {
    /** The whole tree was removed, nothing left behind. */
    data object Removed : InstallDirRemoval

    /** No directory existed. */
    data object Absent : InstallDirRemoval

    /** [leftovers] still exist under the directory. [message] carries the detail for
     *  UI/diagnostics. */
    data class InUse(
        val message: String,
        val leftovers: List<String>,
    ) : InstallDirRemoval
}
