/*
 * Ignores its argument and yields null for any input value.
 */
package com.seldaro.ai.ui.screens

private object DependenciesScreenSecondNoType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
