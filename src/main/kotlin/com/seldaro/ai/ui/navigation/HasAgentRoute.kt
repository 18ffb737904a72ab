/*
 * Predicate over a back stack entry that is true only when its destination matches the
 * AiRoute.Agent route type.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

object HasAgentRoute : (NavBackStackEntry) -> Boolean {
    override fun invoke(it: NavBackStackEntry): Boolean {
        return it.destination.hasRoute<AiRoute.Agent>()
    }
}
