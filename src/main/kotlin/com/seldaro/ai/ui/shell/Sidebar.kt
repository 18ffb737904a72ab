/*
 * Builds the app's left navigation column from the SidebarSection and SidebarItem enums, so adding
 * an enum entry adds a row with no change here. The top row holds the logo and a search box that
 * only calls onOpenPalette. Below it sits the project scope switcher, then a scrolling list of
 * section headings and item rows, and finally the optional statusStrip. Selection is not stored
 * here: the caller passes selected and receives taps through onSelect.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.SidebarSection
import com.seldaro.ai.ui.navigation.iconVector
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The navigation rail: a palette button, then every [SidebarItem] under its [SidebarSection]
 * heading, and [statusStrip] at the foot. [incidentActive] marks the Status entry with a red dot.
 */
@Composable
fun Sidebar(
    selected: SidebarItem,
    onSelect: (SidebarItem) -> Unit,
    onOpenPalette: () -> Unit,
    incidentActive: Boolean,
    modifier: Modifier = Modifier,
    statusStrip: @Composable (() -> Unit)? = null,
) {
    val c = AiTheme.colors
    Column(modifier.background(c.panel)) {
        Row(
            Modifier.fillMaxWidth().padding(AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            SeldaroLogoMark(size = 22.dp)
            // The whole search box is one clickable row that only calls onOpenPalette; "Ctrl K" is
            // drawn text, and no key handling is attached here.
            Row(
                Modifier.weight(1f).height(30.dp)
                    .background(c.panelAlt, RoundedCornerShape(AiRadius.sm))
                    .clickable(onClick = onOpenPalette)
                    .padding(horizontal = AiSpacing.sm)
                    .testTag("ai.sidebar.palette"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                Icon(Icons.Default.Search, contentDescription = null, tint = c.textTertiary, modifier = Modifier.size(14.dp))
                Text("Search…", style = AiTheme.type.caption, color = c.textTertiary, modifier = Modifier.weight(1f))
                Text("Ctrl K", style = AiTheme.type.caption, color = c.textTertiary)
            }
        }
        // The global project scope; "Add project…" continues on the Projects screen.
        ProjectScopeSwitcher(dense = true, onAddProject = { onSelect(SidebarItem.OVERVIEW) }, modifier = Modifier.padding(horizontal = AiSpacing.md))
        // weight(1f) gives the scrolling list all the height left over, so the header stays at the
        // top and statusStrip at the bottom while only the items scroll.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = AiSpacing.sm)) {
            for (section in SidebarSection.entries) {
                // Items appear in SidebarItem declaration order within each section.
                val items = SidebarItem.entries.filter { it.section == section }
                // A section with no items gets no heading.
                if (items.isEmpty()) continue
                // Kotlin's uppercase() uses the invariant locale, so headings read the same
                // whatever the device language.
                Text(
                    section.label.uppercase(),
                    style = AiTheme.type.overline,
                    color = c.textTertiary,
                    modifier = Modifier.padding(start = AiSpacing.sm, top = AiSpacing.md, bottom = AiSpacing.xs),
                )
                for (item in items) {
                    val isSelected = item == selected
                    // The selected row gets a 14% accent fill and unselected rows stay
                    // transparent, so the rounded corners only show on the selection.
                    Row(
                        Modifier.fillMaxWidth().height(30.dp)
                            .background(if (isSelected) c.accent.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(AiRadius.sm))
                            .clickable { onSelect(item) }
                            .padding(horizontal = AiSpacing.sm)
                            .testTag("ai.sidebar.${item.route}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    ) {
                        Icon(
                            item.iconVector(),
                            contentDescription = null,
                            tint = if (isSelected) c.accent else c.textSecondary,
                            modifier = Modifier.size(16.dp),
                        )
                        // The label is kept to one line, and weight(1f) pushes the incident dot to
                        // the row's right edge.
                        Text(
                            item.label,
                            style = AiTheme.type.body,
                            color = if (isSelected) c.textPrimary else c.textSecondary,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )
                        // The dot is tied to SidebarItem.DASHBOARD and is shown only while
                        // incidentActive is true.
                        if (incidentActive && item == SidebarItem.DASHBOARD) {
                            Box(Modifier.size(6.dp).background(c.danger.fg, CircleShape))
                        }
                    }
                }
            }
            // This leaves space after the last item so it does not touch the status strip when
            // scrolled to the end.
            Spacer(Modifier.height(AiSpacing.md))
        }
        // statusStrip sits outside the scroll, so it is always visible; when it is null nothing is
        // drawn.
        statusStrip?.invoke()
    }
}
