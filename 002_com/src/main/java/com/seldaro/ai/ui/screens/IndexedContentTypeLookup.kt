package com.seldaro.ai.ui.screens

// Maps a list index to the content type of the item at that index.
private class IndexedContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when the index falls outside the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
