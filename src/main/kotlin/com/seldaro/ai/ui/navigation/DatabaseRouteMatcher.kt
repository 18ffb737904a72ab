/*
 * Reports whether a back-stack entry's destination was registered under the typed route
 * AiRoute.Database.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object DatabaseRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean =
        entry.destination.hasRoute<AiRoute.Database>()
}
