/*
 * Holds no state, so the single shared object can answer any number of checks in any order.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** Matches back-stack entries whose destination is [AiRoute.CodeHome]. */
internal object CodeHomeMatcher : (NavBackStackEntry) -> Boolean {
    /**
     * Only the destination's route type is tested; the entry's arguments and its place in the back
     * stack play no part.
     */
    override fun invoke(entry: NavBackStackEntry): Boolean = entry.destination.hasRoute<AiRoute.CodeHome>()
}
