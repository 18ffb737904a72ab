package com.seldaro.ai.indexer

/**
 * Notice text for each non-[IndexStalenessRegistry.State.FRESH] state, and helpers that derive
 * the notice from an [IndexStalenessRegistry] and prepend it to a result text.
 */
object IndexStalenessNotice {

    /**
     * Every notice asks the reader to treat a miss as unconfirmed rather than as proof of absence.
     */
    const val UNVERIFIED_NOTICE =
        "Staleness note: the local index has not been checked against disk yet this session — a " +
            "catch-up scan is about to run (or hasn't started) to pick up any edits made while the " +
            "app was closed. A miss right now may mean \"not yet re-scanned\", not \"does not exist\"; " +
            "if this result matters, retry shortly or confirm with a direct read of the file."

    const val RECONCILING_NOTICE =
        "Staleness note: a startup catch-up scan is running RIGHT NOW to pick up edits made while " +
            "the app was closed. Results for files the scan hasn't reached yet reflect the index's " +
            "PRE-catch-up state — treat a miss as \"not yet re-scanned\", never as \"does not exist\". " +
            "Retry once the scan completes, or confirm with a direct read of the file."

    const val FAILED_NOTICE =
        "Staleness note: the startup catch-up scan that reconciles the index against disk did not " +
            "complete successfully this session, so edits made while the app was closed may not be " +
            "reflected. Treat a miss as \"unverified\", not \"does not exist\" — confirm with a direct " +
            "read of the file."

    /** Notice text for [state], or `null` when [state] is [IndexStalenessRegistry.State.FRESH]. */
    fun forState(state: IndexStalenessRegistry.State): String? = when (state) {
        IndexStalenessRegistry.State.UNVERIFIED -> UNVERIFIED_NOTICE
        IndexStalenessRegistry.State.RECONCILING -> RECONCILING_NOTICE
        IndexStalenessRegistry.State.FAILED -> FAILED_NOTICE
        // The when has no else branch, so adding a State fails to compile until it gets a notice
        // here.
        IndexStalenessRegistry.State.FRESH -> null
    }

    /** Notice text for [registry]'s current state, or `null` when fresh. */
    fun current(registry: IndexStalenessRegistry = IndexStalenessRegistry.shared): String? =
        forState(registry.state.value)

    /**
     * [text] returned unchanged when [registry] is `FRESH`, otherwise [text] prefixed with the
     * matching notice plus a blank line.
     */
    fun decorate(text: String, registry: IndexStalenessRegistry = IndexStalenessRegistry.shared): String {
        // State is read once, so the prefix matches a single snapshot even if a scan changes state
        // meanwhile.
        val notice = current(registry)
        // Notice and text are separated by a blank line; with no notice the text is returned as
        // is.
        return if (notice != null) "$notice\n\n$text" else text
    }
}
