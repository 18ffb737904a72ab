package com.seldaro.ai.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; key sees only the item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
