package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.ui.components.AiCard
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun ResourceCard(
    resource: McpResource,
    isLoading: Boolean,
) {
    // Expansion state lives only in this card's composition, so it resets to collapsed whenever
    // the card leaves composition.
    val expanded = remember { mutableStateOf(false) }

    AiCard {
        Column(modifier = Modifier.padding(AiSpacing.lg)) {
            // Header row
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Storage,
                    contentDescription = "Resource",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(modifier = Modifier.width(AiSpacing.md))

                // Weight lets the text column take only the width left after the icon and trailing
                // indicator, so long names and URIs get cut off with an ellipsis instead of
                // pushing the chevron out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = resource.name,
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = resource.uri,
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Null and empty descriptions both skip this line, but a whitespace-only
                    // description still renders.
                    resource.description?.takeIf { it.isNotEmpty() }?.let { desc ->
                        Text(
                            text = desc,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Loading indicator or expand chevron
                if (isLoading) {
                    // While loading, the pulsing dot takes the chevron's place, so the expanded
                    // state is not shown.
                    StatusDot(status = AiStatus.Info, pulse = true)
                } else {
                    val chevron = if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ChevronRight
                    // Icon and content description both follow the expanded state, so screen
                    // readers announce the same state the icon shows.
                    Icon(
                        imageVector = chevron,
                        contentDescription = if (expanded.value) "Collapse" else "Expand",
                        modifier = Modifier.size(18.dp),
                        tint = AiTheme.colors.textTertiary,
                    )
                }
            }

            // Expanded detail
            if (expanded.value) {
                Spacer(modifier = Modifier.height(AiSpacing.sm))
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                Spacer(modifier = Modifier.height(AiSpacing.sm))

                SectionLabel("Full URI")
                // The header cuts the URI to one line, so here it has no line limit and is
                // selectable for copying.
                SelectionContainer {
                    Text(
                        text = resource.uri,
                        style = AiTheme.type.mono,
                        color = AiTheme.colors.textPrimary,
                    )
                }

                // Same null-or-empty rule as the header, but the text has no two-line limit here.
                resource.description?.takeIf { it.isNotEmpty() }?.let { desc ->
                    Spacer(modifier = Modifier.height(AiSpacing.xs))
                    SelectionContainer {
                        Text(
                            text = desc,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                }

            }
        }
    }
}
