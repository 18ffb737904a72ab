// Stand-in for the maker's UI library browser route table (com.seldaro:ui): URL paths mapped to the
// app's typed routes.
package com.seldaro.ui.navigation.browser

sealed interface WebNavTarget {
    data class TypedRoute(val route: Any) : WebNavTarget
}

class WebRouteTable internal constructor(val routes: Map<String, WebNavTarget>)

class WebRouteTableBuilder internal constructor() {
    internal val routes = linkedMapOf<String, WebNavTarget>()

    /** Maps [path] (no leading slash) to [route]. */
    fun screen(path: String, route: Any) {
        routes[path] = WebNavTarget.TypedRoute(route)
    }
}

fun webRouteTable(block: WebRouteTableBuilder.() -> Unit): WebRouteTable =
    WebRouteTable(WebRouteTableBuilder().apply(block).routes)
