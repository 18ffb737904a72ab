/*
 * Turns a per-item key function into a lookup by index over the given list.
 */
package com.seldaro.ai.ui.screens

private class KeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
