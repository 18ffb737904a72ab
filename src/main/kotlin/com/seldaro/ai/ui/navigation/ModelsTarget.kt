/*
 * Discards the argument map and always returns the constructor's route wrapped as a TypedRoute
 * target.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebNavTarget

class ModelsTarget(private val route: Any) : (Map<String, String?>) -> WebNavTarget {
    override fun invoke(args: Map<String, String?>): WebNavTarget =
        WebNavTarget.TypedRoute(route)
}
