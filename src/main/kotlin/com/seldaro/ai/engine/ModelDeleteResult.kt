package com.seldaro.ai.engine

/** Outcome of [ModelDownloader.deleteModel]. */
sealed interface ModelDeleteResult {
    /** The install directory was removed. */
    data object Deleted : ModelDeleteResult

    /** Nothing was installed for this id. */
    data object NotInstalled : ModelDeleteResult

    /**
     * The install directory could not be fully removed.
     *
     * @param code machine-readable failure code
     * @param message human-readable summary
     * @param leftovers Paths that could not be removed.
     */
    data class Failed(
        val code: String,
        val message: String,
        val leftovers: List<String>,
    ) : ModelDeleteResult
}
