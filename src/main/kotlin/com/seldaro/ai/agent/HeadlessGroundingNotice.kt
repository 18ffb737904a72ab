package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ProjectPaths

/**
 * Grounding notices prepended to headless prompts, depending on the state of the local
 * code index for the selected repository.
 */
object HeadlessGroundingNotice {

    /**
     * The Boolean overloads send every false here.
     */
    const val EMPTY_INDEX_NOTICE: String = "Grounding note: this run has no local code index. " +
        "`semantic_search`, `seldaro_context`, and `ground_task` are callable but will " +
        "return empty results — treat an empty result from them as \"not indexed\", " +
        "never as \"not present\". Use `search_in_file`, `list_directory`, `read_file`, " +
        "and `get_git_diff`, which read the working tree directly, to establish facts " +
        "about this repository."

    /**
     * Unlike the empty-index text, this lists search_code and search_symbols as answering, but
     * only for the indexed part.
     */
    const val PARTIAL_INDEX_NOTICE: String = "Grounding note: this run's code index is INCOMPLETE — indexing " +
        "hit its time budget partway through the repository. `semantic_search`, " +
        "`seldaro_context`, `ground_task`, `search_code`, and `search_symbols` will answer, " +
        "but only from the part that was indexed: treat a miss as \"not indexed\", never " +
        "as \"not present\". Confirm anything that depends on something being absent with " +
        "`search_in_file`, `list_directory`, or `get_git_diff`, which read the working " +
        "tree directly."

    /**
     * This is the only notice that vouches for search_code, search_symbols and get_symbol_context
     * as reliable.
     */
    const val LEXICAL_ONLY_NOTICE: String = "Grounding note: this run indexed the repository's files " +
        "and symbols, but no embedding backend is available on this machine, so " +
        "`semantic_search` — and the semantic section of `seldaro_context` / `ground_task` " +
        "— will return nothing. That is a missing backend, not an empty repository. " +
        "`search_code`, `search_symbols`, and `get_symbol_context` are backed by the index " +
        "that did build and are reliable here."

    /**
     * True when any of [indexedPaths] covers [repoPath], using the same rule
     * ([ProjectPaths.overlaps]) as the rest of the app.
     */
    fun isRepoIndexed(repoPath: String, indexedPaths: List<String>): Boolean =
        indexedPaths.any { ProjectPaths.overlaps(repoPath, it) }

    /**
     * State of the local index, which decides which of the model's context tools can be
     * trusted this run.
     */
    enum class IndexState {
        /** No local index for this repository. Every index-backed tool is empty. */
        NONE,
        /** The indexer ran out of time part-way. Results exist, but may be absent for a real reason. */
        PARTIAL,
        /** A full index exists — symbols and chunks — but no embedding backend is available. */
        LEXICAL_ONLY,
        /** A full index exists with embeddings. Nothing needs saying. */
        COMPLETE,
    }

    /**
     * Notice for a run that has no local index of the repository. Null when the index is
     * complete (so nothing extra is prepended).
     */
    fun forRun(indexed: Boolean): String? = forState(if (indexed) IndexState.COMPLETE else IndexState.NONE)

    /** State-aware variant of [forRun]. Null when the index is complete. */
    fun forState(state: IndexState): String? = when (state) {
        // Both Boolean overloads map true here, so an indexed run is always treated as complete,
        // even if it was partial or lexical-only.
        IndexState.COMPLETE -> null

        IndexState.NONE -> EMPTY_INDEX_NOTICE

        IndexState.LEXICAL_ONLY -> LEXICAL_ONLY_NOTICE

        IndexState.PARTIAL -> PARTIAL_INDEX_NOTICE
    }

    /** Prepends the same-turn grounding notice to [prompt] for an un-indexed run. */
    fun decorate(prompt: String, indexed: Boolean): String = decorate(prompt, if (indexed) IndexState.COMPLETE else IndexState.NONE)

    /** State-aware variant of [decorate]; unchanged when the index is complete. */
    fun decorate(prompt: String, state: IndexState): String {
        // COMPLETE is the only state with no notice, so the prompt comes back unchanged rather
        // than with a leading blank line.
        val notice = forState(state) ?: return prompt
        // The notice goes first, followed by one blank line, so "Fix X" becomes the notice,
        // "\n\n", then "Fix X".
        return "$notice\n\n$prompt"
    }
}
