/*
 * Returns the template string given at construction for every back stack entry, without reading
 * the entry.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

class TeamKnowledgeTemplate(private val template: String) : (NavBackStackEntry) -> String {
    override fun invoke(it: NavBackStackEntry): String = template
}
