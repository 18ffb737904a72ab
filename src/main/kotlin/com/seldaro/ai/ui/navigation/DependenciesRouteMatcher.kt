/*
 * Returns true only when the back stack entry's destination is registered for the
 * AiRoute.Dependencies route class.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object DependenciesRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(it: NavBackStackEntry): Boolean = it.destination.hasRoute(AiRoute.Dependencies::class)
}
