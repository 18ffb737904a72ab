/*
 * Turns an index into contentType(items[index]); an index outside items throws.
 */
package com.seldaro.ai.ui.screens

private class DependenciesScreenTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
