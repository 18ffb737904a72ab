/*
 * Builds a target factory that wraps the given route as a typed web target, whatever parameters
 * arrive.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

@Suppress("FunctionNaming")
public fun ProfileTarget(route: Any): (Map<String, String>) -> WebNavTarget = { WebNavTarget.TypedRoute(route) }
