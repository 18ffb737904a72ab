/*
 * Renders a settings card with one radio row per McpProtocolVersion entry. It reads the current
 * choice from SettingsViewModel's mcpProtocolVersion state and writes a new choice back through
 * setMcpProtocolVersion. Which row is ticked depends only on that collected state, so a tap
 * changes the tick only once the view model emits the new value.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpProtocolVersion
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ui.component.premium.seldaroPress
import org.koin.compose.viewmodel.koinViewModel

/**
 * Lets the user choose which MCP wire-protocol version the local
 * server advertises (`Server-MCP-Version` response header).
 */
@Composable
internal fun McpProtocolVersionSection(
    modifier: Modifier = Modifier,
) {
    // Resolved through Koin rather than passed in, so callers supply only a modifier.
    val viewModel: SettingsViewModel = koinViewModel()
    // collectAsState makes this section recompose on every emission, which is what moves the radio
    // selection after a set call.
    val mcpVersion by viewModel.mcpProtocolVersion.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth(), title = "MCP Protocol") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                text = "Wire-protocol version advertised to connected MCP clients via the " +
                    "Server-MCP-Version response header. Most users should leave this on the " +
                    "default; switch only if a specific client requires it.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // Rows follow the enum's declaration order, so a new McpProtocolVersion constant
            // appears here with no change to this screen.
            for (entry in McpProtocolVersion.entries) {
                // The whole row calls the same setter as the radio button, so tapping the text
                // selects the version too; seldaroPress sits before padding, so the padded area is
                // pressable as well.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .seldaroPress { viewModel.setMcpProtocolVersion(entry) }
                        .padding(vertical = AiSpacing.xs + 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Compared by equality with the collected value, so at most one row is ticked
                    // for any single state value.
                    RadioButton(
                        selected = mcpVersion == entry,
                        onClick = { viewModel.setMcpProtocolVersion(entry) },
                    )
                    // weight(1f) gives the texts the width left after the radio button, so long
                    // descriptions wrap instead of pushing the row wider.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = entry.label,
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textPrimary,
                        )
                        Text(
                            text = entry.description,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                        // The raw wire string is shown next to the label so it can be matched
                        // against what a client expects.
                        Text(
                            text = "wire: ${entry.wire}",
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textTertiary,
                        )
                    }
                }
            }
        }
    }
}
