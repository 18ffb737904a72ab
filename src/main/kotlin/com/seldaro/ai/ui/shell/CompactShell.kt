/*
 * Renders the phone-sized app frame: a bottom navigation bar with four pinned destinations plus a
 * "More" tab, over a body slot. A local showMore flag picks the body: the caller's content, or the
 * full Sidebar in place of the content. Selection is owned by the caller through selected and
 * onSelect. This composable only tracks whether More is open and resets that flag before
 * forwarding any navigation or palette request.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.iconVector
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/** The 4 destinations pinned to the compact bottom bar; everything else lives
 * behind the "More" tab (rendering the same Sidebar). */
private val compactBottomItems = listOf(
    SidebarItem.CODE_HOME,
    SidebarItem.AGENT_SESSION,
    SidebarItem.AGENT,
    SidebarItem.SEARCH,
)

@Composable
fun CompactShell(
    selected: SidebarItem,
    onSelect: (SidebarItem) -> Unit,
    onOpenPalette: () -> Unit,
    incidentActive: Boolean,
    statusStrip: @Composable (() -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    val colors = AiTheme.colors
    // True while the Sidebar replaces the content; every path that navigates or opens the palette
    // sets it back to false first.
    var showMore by remember { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            Column {
                // A thin rule in the border color separates the bar from the body, since the bar
                // itself has no tonal elevation.
                HorizontalDivider(thickness = AiRadius.hairline, color = colors.border)
                NavigationBar(containerColor = colors.canvas, tonalElevation = 0.dp) {
                    // One color set is built per composition and shared by all five items, so
                    // pinned tabs and More look alike.
                    val itemColors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.accent,
                        selectedTextColor = colors.textPrimary,
                        indicatorColor = colors.accent.copy(alpha = 0.12f),
                        unselectedIconColor = colors.textSecondary,
                        unselectedTextColor = colors.textSecondary,
                    )
                    for (item in compactBottomItems) {
                        NavigationBarItem(
                            selected = !showMore && selected == item,
                            onClick = { showMore = false; onSelect(item) },
                            icon = { Icon(item.iconVector(), contentDescription = item.label) },
                            label = { Text(item.label, style = AiTheme.type.caption, maxLines = 1) },
                            colors = itemColors,
                        )
                    }
                    // Tapping More only opens it; tapping again leaves it open. The danger-colored
                    // badge appears only while incidentActive is true.
                    NavigationBarItem(
                        selected = showMore,
                        onClick = { showMore = true },
                        icon = {
                            // The incident dot is shown on the More tab.
                            BadgedBox(badge = {
                                if (incidentActive) Badge(containerColor = colors.danger.fg) {}
                            }) { Icon(Icons.Default.MoreHoriz, contentDescription = "More") }
                        },
                        label = { Text("More", style = AiTheme.type.caption, maxLines = 1) },
                        colors = itemColors,
                    )
                }
            }
        },
    ) { padding ->
        if (showMore) {
            // The full rail content fills the screen; picking an item navigates
            // and closes the drawer.
            Column(Modifier.padding(padding).fillMaxSize()) {
                // The Sidebar receives incidentActive = false, so it adds no incident marker of
                // its own. weight(1f) gives it the column's remaining height after any status
                // strip.
                Sidebar(
                    selected = selected,
                    onSelect = { showMore = false; onSelect(it) },
                    onOpenPalette = { showMore = false; onOpenPalette() },
                    incidentActive = false,
                    modifier = Modifier.weight(1f),
                    statusStrip = statusStrip,
                )
            }
        } else {
            // The scaffold padding keeps the content clear of the bottom bar.
            content(Modifier.padding(padding).fillMaxSize())
        }
    }
}
