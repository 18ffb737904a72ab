package com.seldaro.ai.ui.screens

/** Resolves the lazy-list content type of the item at the given index. */
internal class SymbolResultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside items; null types are allowed.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
