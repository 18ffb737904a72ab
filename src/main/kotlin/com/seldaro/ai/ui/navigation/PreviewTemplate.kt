/*
 * Returns the same fixed template string for every back-stack entry and never reads the entry.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

class PreviewTemplate(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
