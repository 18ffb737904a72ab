/*
 * Adapts an (index, item) key function into a lookup by index alone.
 */
package com.seldaro.ai.ui.screens

private class IndexedItemKeyAt(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
