package com.seldaro.ai.ui.screens

/**
 * Maps a LazyColumn index to its content type.
 */
private class ListItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A stale or out-of-range index throws, so items must match the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
