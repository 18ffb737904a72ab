/*
 * Adapts an (index, item) key function into one taking only the index.
 */
package com.seldaro.ai.ui.components

class IndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
