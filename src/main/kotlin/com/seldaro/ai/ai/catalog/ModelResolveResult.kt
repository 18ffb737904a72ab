package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense

/**
 * The result of resolving a [ModelCatalogEntry] to concrete download candidates.
 *
 * Resolution is separate from [ModelSource.search]: only the entry the user picked
 * is resolved.
 */
sealed interface ModelResolveResult {
    data class Success(
        val candidates: List<ResolvedDownload>,
        /** Best candidate to preselect. */
        val recommendedIndex: Int,
        val license: ModelLicense,
        /** Human page for "view on source" (the repository page). */
        val sourceUrl: String?,
    ) : ModelResolveResult {
        /**
         * Runs on every construction, copy() included, and throws IllegalArgumentException on an
         * empty list or an out-of-range index.
         */
        init {
            require(candidates.isNotEmpty()) { "ModelResolveResult.Success needs at least one candidate" }
            require(recommendedIndex in candidates.indices) {
                "recommendedIndex $recommendedIndex out of bounds for ${candidates.size} candidates"
            }
        }

        /**
         * Cannot go out of range, because init rejects any instance whose index falls outside
         * candidates.
         */
        val recommended: ResolvedDownload get() = candidates[recommendedIndex]
    }

    /** Repository requires acceptance before download; carries a note and the repository link. */
    data class Gated(val message: String, val repoUrl: String) : ModelResolveResult

    /** No artifact this app can install. */
    data class Unsupported(val reason: String) : ModelResolveResult

    /** Resolution failed. */
    data class Failed(val reason: String) : ModelResolveResult

    companion object {
        /**
         * Non-throwing constructor for [Success].
         *
         * The [Success] constructor `require`s a non-empty candidate list; callers
         * that assemble candidates from a repository listing (which may legitimately
         * be empty) use this instead so an empty listing degrades to [Unsupported].
         * The recommended index is clamped into the candidate range.
         */
        fun success(
            candidates: List<ResolvedDownload>,
            recommendedIndex: Int,
            license: ModelLicense,
            sourceUrl: String?,
            emptyReason: String = "No installable artifact in this repository.",
        ): ModelResolveResult =
            if (candidates.isEmpty()) {
                Unsupported(emptyReason)
            } else {
                // Must follow the empty check: on an empty list lastIndex is -1, and coerceIn(0,
                // -1) would throw. Example: index 5 over 3 candidates becomes 2, and -1 becomes 0.
                Success(candidates, recommendedIndex.coerceIn(0, candidates.lastIndex), license, sourceUrl)
            }
    }
}
