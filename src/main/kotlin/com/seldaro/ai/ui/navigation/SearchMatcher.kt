/*
 * Stateless predicate that is true only when the entry's destination has the typed route
 * AiRoute.Search.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/**
 * Declared as an object because it holds no state, so one shared instance serves every check.
 */
internal object SearchMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(entry: NavBackStackEntry): Boolean = entry.destination.hasRoute<AiRoute.Search>()
}
