/*
 * Describes one development path: its title and subtitle, an icon, two colours, ordered step
 * labels and the sidebar item it leads to.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.seldaro.ai.ui.navigation.SidebarItem

/**
 * As a data class, its equality, hashing and copy use all seven fields.
 */
data class DevPath(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val colorA: Color,
    val colorB: Color,
    val steps: List<String>,
    val destination: SidebarItem,
)
