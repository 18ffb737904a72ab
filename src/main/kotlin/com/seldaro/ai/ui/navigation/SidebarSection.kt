/*
 * Lists sidebar groups and their labels. COMMERCE displays as "Store", and its constant order sets
 * group order.
 */
package com.seldaro.ai.ui.navigation

public enum class SidebarSection(public val label: String) {
    CODE("Code"),
    INTELLIGENCE("Intelligence"),
    AGENTS("Agents"),
    MODELS("Models"),
    CONNECT("Connect"),
    COMMERCE("Store"),
    OBSERVABILITY("Observability"),
    ADMIN("Platform Admin"),
    SYSTEM("System"),
}
