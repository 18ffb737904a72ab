/*
 * Maps a list index to the content type computed for the item at that position.
 */
package com.seldaro.ai.ui.components

class ProposedEditsRailContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
