package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schema
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Card that shows a resource template, with its icon, name, URI template and optional description.
@Composable
private fun ResourceTemplateCard(template: McpResourceTemplate) {
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Schema, contentDescription = "Resource template",
                tint = AiTheme.colors.info.fg, modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(AiSpacing.md))
            // The weight makes the column take only the width left after the icon and spacer, so
            // long names and URI templates are cut with an ellipsis instead of pushing the row
            // wider.
            Column(Modifier.weight(1f)) {
                Text(
                    template.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    template.uriTemplate, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A null or empty description adds no line, so the card stays two lines tall;
                // otherwise the description is capped at two lines.
                if (!template.description.isNullOrEmpty()) {
                    Text(
                        template.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
