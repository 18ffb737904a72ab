/*
 * Defines the four dashboard development paths and draws each one as a clickable card. DEV_PATHS
 * pairs every path with two gradient colors, an icon, step labels and a SidebarItem destination.
 * PathCard reads the colors, icon, title, subtitle and steps to draw an accent strip, an icon
 * tile, text and step chips. PathCard does not read destination itself, so a click does whatever
 * the caller's onClick does.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Start and end colors for each path's gradient. Each pair is used only through the DevPath entry
 * below that takes it as colorA and colorB.
 */
private val ExploreStart   = Color(0xFF6366F1)
private val ExploreEnd     = Color(0xFF8B5CF6)
private val AnalyzeStart   = Color(0xFF0EA5E9)
private val AnalyzeEnd     = Color(0xFF2563EB)
private val BuildStart     = Color(0xFF22C55E)
private val BuildEnd       = Color(0xFF16A34A)
private val IntegrateStart = Color(0xFFEC4899)
private val IntegrateEnd   = Color(0xFFBE185D)

/**
 * Step counts differ between entries. Explore and Analyze list four steps, so their cards show
 * three chips plus a "+1" label. Build with AI and Integrate list three steps and show all of them
 * as chips.
 */
val DEV_PATHS: List<DevPath> = listOf(
    DevPath(
        title    = "Explore",
        subtitle = "Understand your codebase inside out",
        icon     = Icons.Default.Search,
        colorA   = ExploreStart,
        colorB   = ExploreEnd,
        steps    = listOf("Import", "Browse", "Symbols", "Search"),
        destination = SidebarItem.CODE_BROWSER
    ),
    DevPath(
        title    = "Analyze",
        subtitle = "Architecture & quality at a glance",
        icon     = Icons.Default.AccountTree,
        colorA   = AnalyzeStart,
        colorB   = AnalyzeEnd,
        steps    = listOf("Architecture", "Dependencies", "Git History", "Metrics"),
        destination = SidebarItem.ARCHITECTURE
    ),
    DevPath(
        title    = "Build with AI",
        subtitle = "AI-powered coding in your context",
        icon     = Icons.AutoMirrored.Filled.Chat,
        colorA   = BuildStart,
        colorB   = BuildEnd,
        steps    = listOf("Context", "Agent Chat", "Editor"),
        destination = SidebarItem.AGENT
    ),
    DevPath(
        title    = "Integrate",
        subtitle = "Expose your code via MCP protocol",
        icon     = Icons.Default.Cloud,
        colorA   = IntegrateStart,
        colorB   = IntegrateEnd,
        steps    = listOf("MCP Server", "Tools", "Prompts"),
        destination = SidebarItem.MCP_CONTROL
    ),
)

/**
 * The caller's modifier is kept and extended with button semantics, so sizing set by the
 * surrounding layout still applies.
 */
@Composable
fun PathCard(path: DevPath, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Role.Button lets accessibility services announce the card as a button. The click itself is
    // handled by PanelCard through onClick.
    PanelCard(
        modifier       = modifier.semantics { role = Role.Button },
        contentPadding = PaddingValues(0.dp),
        onClick        = onClick,
    ) {
        // Content padding is zero, so this 3dp gradient strip spans the card's full width along
        // its top edge. The Column below restores inner spacing with its own padding.
        Box(
            Modifier.fillMaxWidth().height(3.dp)
                .background(Brush.horizontalGradient(listOf(path.colorA, path.colorB)))
        )
        Column(Modifier.padding(AiSpacing.lg), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // A 44dp rounded tile filled with a diagonal gradient of the same two colors as
                // the strip. It holds the path icon, drawn white at 18dp.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(AiRadius.lg))
                        .background(Brush.linearGradient(listOf(path.colorA, path.colorB))),
                    contentAlignment = Alignment.Center,
                ) {
                    // The title doubles as the icon's content description, so screen readers name
                    // the path here as well as in the heading.
                    Icon(path.icon, path.title, Modifier.size(18.dp), Color.White)
                }
                // This box is the same 44dp as the icon tile, so SpaceBetween places two
                // equal-width elements at the row's ends. The arrow has a null description because
                // it only decorates.
                Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(18.dp), AiTheme.colors.textTertiary)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(path.title,    style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                Text(path.subtitle, style = AiTheme.type.caption,  color = AiTheme.colors.textSecondary)
            }
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalArrangement   = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                // Show at most three step chips; the rest are summarized as "+N".
                path.steps.take(3).forEach { step ->
                    Surface(shape = RoundedCornerShape(AiRadius.xs), color = path.colorA.copy(alpha = 0.09f)) {
                        // Chips are tinted with colorA: the background is colorA at 9% alpha, and
                        // the text is the full color.
                        Text(step, modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp), style = AiTheme.type.caption, color = path.colorA)
                    }
                }
                // For a path with five steps, take(3) shows three chips and this prints "+2". With
                // three or fewer steps nothing is printed. The label is centered vertically
                // against the chips on its line.
                if (path.steps.size > 3) Text("+${path.steps.size - 3}", modifier = Modifier.align(Alignment.CenterVertically), style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
        }
    }
}
