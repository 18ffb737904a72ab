/*
 * Ignores the argument map and wraps the route object given at construction in a new
 * WebNavTarget.TypedRoute on each call.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

class DependenciesTypedRoute(private val route: Any) : (Map<String, String?>) -> WebNavTarget {
    override fun invoke(it: Map<String, String?>): WebNavTarget = WebNavTarget.TypedRoute(route)
}
