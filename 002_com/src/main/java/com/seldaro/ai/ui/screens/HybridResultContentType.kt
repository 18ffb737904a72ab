package com.seldaro.ai.ui.screens

/** Resolves the lazy-list content type of the item at the given index. */
internal class HybridResultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside items; null types are allowed.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
