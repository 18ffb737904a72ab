/*
 * A key function that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens.training

public object RunsPaneDefaultKey : (Any?) -> Nothing? {
    public override fun invoke(it: Any?): Nothing? { return null }
}
