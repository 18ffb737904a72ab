/*
 * Search modes whose wire names are taken by index from SEARCH_MODES, so the order of the entries
 * must match that list.
 */
package com.seldaro.ai.cli

/** `search run --mode`: each mode with its wire name. */
enum class SearchMode(val wire: String) {
    KEYWORD(SEARCH_MODES[0]),
    SEMANTIC(SEARCH_MODES[1]),
    HYBRID(SEARCH_MODES[2]),
    SYMBOL(SEARCH_MODES[3]);

    /** True when this mode is fed by embeddings. */
    val usesEmbeddings: Boolean get() = this == SEMANTIC || this == HYBRID

    /**
     * Lookup is exact and case-sensitive, and an unknown name gives null.
     */
    companion object {
        /** The mode whose wire name is [raw], or null when none matches. */
        fun ofWire(raw: String): SearchMode? = entries.firstOrNull { it.wire == raw }
    }
}
