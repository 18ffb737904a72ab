/*
 * Renders a card where the user types a query, picks one tool from a horizontally scrolling row of
 * chips and presses a button to run it. It keeps no state: the caller owns the query text, the
 * selected tool and the loading flag, and receives every edit, pick or press through a callback.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The text field shows toolQuery rather than its own state, so typed characters appear only once
 * the caller stores them through onToolQueryChange and recomposes.
 */
@Composable
fun ToolQueryCard(
    toolQuery: String,
    onToolQueryChange: (String) -> Unit,
    selectedTool: String,
    onSelectTool: (String) -> Unit,
    isLoading: Boolean,
    onRun: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelCard(modifier.fillMaxWidth(), "MCP Tool Query") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            OutlinedTextField(
                value = toolQuery,
                onValueChange = onToolQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Query") },
                placeholder = { Text("Enter a query…") },
                singleLine = true,
            )
            SectionLabel("Tool")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is shown selected by plain string equality with selectedTool, so a
                // selectedTool that is not in contextToolOptions highlights no chip.
                contextToolOptions.forEach { tool ->
                    FilterChip(
                        selected = selectedTool == tool,
                        onClick = { onSelectTool(tool) },
                        label = { Text(tool, style = AiTheme.type.caption) },
                    )
                }
            }
            // The label names the selected tool, so picking a chip also changes the button text:
            // for a tool X it reads Run X, then Running X… while isLoading is true.
            PrimaryButton(
                text = if (isLoading) "Running $selectedTool…" else "Run $selectedTool",
                onClick = onRun,
                modifier = Modifier.fillMaxWidth(),
                loading = isLoading,
                leadingIcon = Icons.Default.PlayArrow,
            )
        }
    }
}
