/*
 * Maps an index to key(items[index]); the index must lie within items.
 */
package com.seldaro.ai.ui.screens

private class DependenciesScreenSecondKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
