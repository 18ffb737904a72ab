package com.seldaro.ai.ui.screens

// Maps a list index to the key of the item at that index.
private class BoxedItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Throws unless the argument is a Number; 2.7 becomes index 2.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    operator fun invoke(index: Int): Any? = key(items[index])
}
