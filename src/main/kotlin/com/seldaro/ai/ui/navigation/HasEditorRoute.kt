package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** True when the current destination is the editor route. */
object HasEditorRoute : (NavBackStackEntry) -> Boolean {
    /**
     * Matches by route class only, so any editor arguments still match.
     */
    override fun invoke(it: NavBackStackEntry): Boolean {
        return it.destination.hasRoute<AiRoute.Editor>()
    }
}
