/*
 * Lists scope choices, each with a display label and an optional filter value.
 */
package com.seldaro.ai.ui.screens.contextinspector

enum class ScopeFilter(val label: String, val value: String?) {
    ALL("All", null),
    SESSION("Session", "SESSION"),
    PROJECT("Project", "PROJECT"),
    GLOBAL("Global", "GLOBAL"),
}
