/*
 * Ignores the string map passed in and wraps the route given at construction in
 * WebNavTarget.TypedRoute on every call.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

class TypedRouteTarget69(private val route: Any) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(it: Map<String, String>): WebNavTarget {
        return WebNavTarget.TypedRoute(route)
    }
}
