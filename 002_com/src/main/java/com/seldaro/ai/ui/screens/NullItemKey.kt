/*
 * A function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
