/*
 * Defines the two contributor sort orders, each paired with a display label.
 */
package com.seldaro.ai.ui.screens

enum class ContributorSort(val label: String) {
    CommitsDesc("Most commits"),
    RecentActivity("Recent activity"),
}
