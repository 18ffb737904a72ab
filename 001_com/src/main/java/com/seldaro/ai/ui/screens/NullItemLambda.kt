/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
