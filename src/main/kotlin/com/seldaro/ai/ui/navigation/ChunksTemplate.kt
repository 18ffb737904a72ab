/*
 * Returns the constructor's template string unchanged for every entry, whatever the entry holds.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

internal class ChunksTemplate(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(entry: NavBackStackEntry): String = template
}
