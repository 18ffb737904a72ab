/*
 * Maps a list index to the key computed for the item at that position.
 */
package com.seldaro.ai.ui.components

class ProposedEditsRailItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
