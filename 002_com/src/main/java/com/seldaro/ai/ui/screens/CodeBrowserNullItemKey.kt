/*
 * Key function that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

object CodeBrowserNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
