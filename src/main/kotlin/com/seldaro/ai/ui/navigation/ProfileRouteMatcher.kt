package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute

/** Matches back-stack entries whose destination is the Profile route. */
public val ProfileRouteMatcher: (NavBackStackEntry) -> Boolean = { it.destination.hasRoute<AiRoute.Profile>() }
