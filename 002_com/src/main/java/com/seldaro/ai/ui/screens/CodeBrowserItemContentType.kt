/*
 * Adapts a per-item contentType function to an index-based one via items[index].
 */
package com.seldaro.ai.ui.screens

class CodeBrowserItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
