package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Displays the full content of a selected resource. */
@Composable
private fun ResourceContentPanel(
    resourceContent: ResourceContent,
    selectedResource: McpResource?,
    onClose: () -> Unit,
) {
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Description,
                    "Resource",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(Modifier.width(AiSpacing.sm))
                // With no selected resource the title falls back to a generic label. The weight
                // plus single-line ellipsis keeps a long name from pushing the close button off
                // the row.
                Text(
                    selectedResource?.name ?: "Resource Content",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A 44dp button around a 20dp icon keeps the tap target larger than the glyph.
                IconButton(onClick = onClose, modifier = Modifier.size(44.dp)) {
                    Icon(
                        Icons.Default.Close,
                        "Close",
                        tint = AiTheme.colors.textSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            // Wrapped in SelectionContainer so this text can be selected and copied.
            SelectionContainer { ResourceContentPanelSelection(resourceContent) }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // fill = false lets the content surface shrink to its content but never grow past the
            // space left under the header, so short content leaves no blank box.
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                shape = RoundedCornerShape(AiRadius.sm),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            ) { ResourceContentPanelSurface(resourceContent) }
        }
    }
}

@Composable
fun ResourceCard(resource: McpResource, onClick: () -> Unit) {
    // This flag is local to the card and only flips the arrow icon. It starts collapsed and is not
    // tied to which resource the caller has selected.
    var expanded by remember { mutableStateOf(false) }
    AiCard(
        modifier = Modifier.fillMaxWidth(),
        padding = AiSpacing.lg,
        onClick = { expanded = !expanded; if (expanded) onClick() },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Description,
                "Resource",
                modifier = Modifier.size(24.dp),
                tint = AiTheme.colors.accent,
            )
            Spacer(Modifier.width(AiSpacing.md))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Text(resource.name, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                Text(resource.uri, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary)
                Text(resource.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                "expand",
                modifier = Modifier.size(20.dp),
                tint = AiTheme.colors.accent,
            )
        }
    }
}
