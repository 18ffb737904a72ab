/*
 * Gives every index a null content type; an out-of-range index still throws.
 */
package com.seldaro.ai.ui.screens

private class IndexedNullContentTypeAt(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
