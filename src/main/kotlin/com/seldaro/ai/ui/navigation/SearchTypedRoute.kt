/*
 * Builds a WebNavTarget.TypedRoute around the stored route object and ignores the argument map
 * entirely.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

/**
 * Because args are ignored, callers get the same route for every map, including an empty one.
 */
internal class SearchTypedRoute(private val route: Any) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(args: Map<String, String>): WebNavTarget = WebNavTarget.TypedRoute(route)
}
