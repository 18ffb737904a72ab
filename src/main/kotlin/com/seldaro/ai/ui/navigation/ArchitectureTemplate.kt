/*
 * Returns the constructor's template string for every entry, never reading the entry's destination
 * or arguments.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

internal class ArchitectureTemplate(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
