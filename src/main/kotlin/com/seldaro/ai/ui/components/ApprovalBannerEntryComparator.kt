package com.seldaro.ai.ui.components

/** Orders map entries by their string key. */
internal class ApprovalBannerEntryComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Natural String order is case-sensitive, so uppercase ASCII keys sort before lowercase.
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
