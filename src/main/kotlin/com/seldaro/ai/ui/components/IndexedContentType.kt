/*
 * Maps each list index to a content type, which is always null.
 */
package com.seldaro.ai.ui.components

class IndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val command = items[index]
        return null
    }
}
