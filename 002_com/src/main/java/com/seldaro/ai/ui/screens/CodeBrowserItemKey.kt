/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.seldaro.ai.ui.screens

class CodeBrowserItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
