package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** True when the current destination is the marketplace route. */
object HasMarketplaceRoute : (NavBackStackEntry) -> Boolean {
    /**
     * Matches by route class only, so any marketplace arguments still match.
     */
    override fun invoke(it: NavBackStackEntry): Boolean {
        return it.destination.hasRoute<AiRoute.Marketplace>()
    }
}
