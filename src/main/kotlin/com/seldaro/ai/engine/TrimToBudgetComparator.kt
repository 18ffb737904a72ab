package com.seldaro.ai.engine

import java.util.Comparator

/** Sorts [ContextSnippet]s by relevance score descending. */
class TrimToBudgetComparator : Comparator<ContextSnippet> {
    /**
     * The arguments are swapped so that higher scores sort first. Ties return 0.
     */
    override fun compare(a: ContextSnippet, b: ContextSnippet): Int =
        compareValues(b.relevanceScore, a.relevanceScore)
}
