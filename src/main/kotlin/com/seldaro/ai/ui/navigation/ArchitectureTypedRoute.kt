/*
 * Builds a WebNavTarget.TypedRoute around the stored route object, ignoring every key in the
 * argument map.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

/**
 * Because args are ignored, callers get the same route for every map, including an empty one.
 */
internal class ArchitectureTypedRoute(private val route: Any) : (Map<String, String>) -> WebNavTarget {
    override fun invoke(args: Map<String, String>): WebNavTarget = WebNavTarget.TypedRoute(route)
}
