package com.seldaro.ai.ui.screens

// Maps a list index to the content type of the item at that index.
private class BoxedItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Non-Number arguments throw; fractions truncate, so 3.9 reads index 3.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    operator fun invoke(index: Int): Any? = contentType(items[index])
}
