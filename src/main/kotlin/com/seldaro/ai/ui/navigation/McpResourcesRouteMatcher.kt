/*
 * Returns true only when the back stack entry's destination is registered for the
 * AiRoute.McpResources route class.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object McpResourcesRouteMatcher : (NavBackStackEntry) -> Boolean {
    override fun invoke(it: NavBackStackEntry): Boolean = it.destination.hasRoute(AiRoute.McpResources::class)
}
