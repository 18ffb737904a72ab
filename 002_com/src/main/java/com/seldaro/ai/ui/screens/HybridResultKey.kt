package com.seldaro.ai.ui.screens

/** Resolves the lazy-list key of the item at the given index. */
internal class HybridResultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, and key must never return null.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
