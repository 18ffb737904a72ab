package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

/** Returns the fixed route template for [AiRoute.CodeHome]. */
internal class CodeHomeTemplate(private val template: String) : (NavBackStackEntry) -> String {
    /**
     * Ignores the entry, so every back-stack entry yields this same string.
     */
    override fun invoke(entry: NavBackStackEntry): String = template
}
