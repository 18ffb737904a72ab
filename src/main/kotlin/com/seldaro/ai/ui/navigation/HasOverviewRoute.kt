package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** True when the current destination is the overview route. */
object HasOverviewRoute : (NavBackStackEntry) -> Boolean {
    /**
     * Matches by route class only, so any overview arguments still match.
     */
    override fun invoke(it: NavBackStackEntry): Boolean {
        return it.destination.hasRoute<AiRoute.Overview>()
    }
}
