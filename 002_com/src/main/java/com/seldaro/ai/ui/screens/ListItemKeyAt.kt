package com.seldaro.ai.ui.screens

/**
 * Maps a LazyColumn index to its item key.
 */
private class ListItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
