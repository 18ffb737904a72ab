/*
 * Turns token and cost totals into per-model cost entries and renders them as a "Cost by Model"
 * section. buildModelCostEntries assigns all input and output tokens and the whole cost to one
 * resolved model, giving at most one entry. ModelCostBreakdownSection sorts entries by cost,
 * highest first, and uses that same order for both the display and the CSV export. It then chooses
 * by available width between a stack of ModelEntryCard cards and a five-column table whose header
 * and rows share column weights.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.mcp.McpMetricsSnapshot
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.ModelCostEntry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Gives an empty list when both token counts are zero; otherwise it gives exactly one entry. That
 * entry holds the full totalCost and both token counts, even if the snapshot's metrics cover
 * several models.
 */
fun buildModelCostEntries(
    snapshot: McpMetricsSnapshot,
    modelId: String,
    totalCost: Double,
    inputTokens: Long,
    outputTokens: Long
): List<ModelCostEntry> {
    // Zero tokens with a nonzero totalCost still gives an empty list, so that cost is not shown.
    if (inputTokens == 0L && outputTokens == 0L) return emptyList()
    @Suppress("UNUSED_VARIABLE") val unused = snapshot.toolMetrics.size
    // Unknown model ids fall back to the default model's metadata
    val model = ModelRegistry.get(modelId) ?: ModelRegistry.get("claude-sonnet-4-6")
    
    // If both registry lookups return null, the entry uses the raw modelId as its id and name and
    // "unknown" as its provider. If modelId is unknown but the default is found, the entry shows
    // the default model's id and name instead of the given modelId.
    return listOf(
        ModelCostEntry(
            modelId = model?.id ?: modelId,
            displayName = model?.displayName ?: modelId,
            provider = model?.provider ?: "unknown",
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            estimatedCostUsd = totalCost
        )
    )
}

@Composable
fun ModelCostBreakdownSection(entries: List<ModelCostEntry>, onExportCsv: (String) -> Unit) {
    // The sort is stable, so equal costs keep their input order. For example, costs 0.5, 2.0, 0.5
    // become 2.0, then the first 0.5, then the second 0.5.
    val sortedEntries = entries.sortedByDescending { it.estimatedCostUsd }
    // The export click handler is remembered with the callback and the sorted list as keys, so it
    // is rebuilt when either one changes. The CSV text is built only when the button is clicked,
    // from the same order that is on screen.
    SectionLabel(
        text = "Cost by Model",
        trailing = {
            val onExportClick = remember(onExportCsv, sortedEntries) {
                { onExportCsv(buildCsvString(sortedEntries)) }
            }
            SecondaryButton(
                text = "Export CSV",
                onClick = onExportClick,
                leadingIcon = Icons.Default.FileDownload,
                size = AiButtonSize.Compact
            )
        }
    )
    
    // With no entries, a bare full-width card is drawn under the header, and no table or card list
    // is built.
    if (sortedEntries.isEmpty()) {
        PanelCard(modifier = Modifier.fillMaxWidth()) {}
        return
    }
    
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The breakpoint is compared against this box's own maximum width, not the screen width.
        // The layout therefore switches when the parent container narrows.
        val isNarrow = maxWidth < narrowLayoutBreakpoint
        
        if (isNarrow) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.Start
            ) {
                for (entry in sortedEntries) {
                    ModelEntryCard(entry)
                }
            }
        } else {
            // Zero content padding lets the header's background fill the card from edge to edge.
            // The header and each row apply their own horizontal padding instead.
            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The header weights 3, 2, 2, 2, 2 must match the row cells below, or the columns
                // will not line up. With a total of 11, the model column gets 3/11 of the width
                // after spacing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AiTheme.colors.panelAlt)
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TableHeaderCell("Model", Modifier.weight(3f))
                    TableHeaderCell("Provider", Modifier.weight(2f))
                    TableHeaderCell("Input", Modifier.weight(2f), true)
                    TableHeaderCell("Output", Modifier.weight(2f), true)
                    TableHeaderCell("Cost", Modifier.weight(2f), true)
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                // Each row repeats the header's padding and spacing, which also keeps its cells
                // lined up with the header.
                sortedEntries.forEachIndexed { index, entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = entry.displayName,
                            modifier = Modifier.weight(3f),
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.bodyStrong
                        )
                        Text(
                            text = entry.provider,
                            modifier = Modifier.weight(2f),
                            color = AiTheme.colors.textSecondary,
                            style = AiTheme.type.body
                        )
                        Text(
                            text = formatTokenCount(entry.inputTokens),
                            modifier = Modifier.weight(2f),
                            color = AiTheme.colors.textPrimary,
                            textAlign = TextAlign.End,
                            style = AiTheme.type.codeSmall
                        )
                        Text(
                            text = formatTokenCount(entry.outputTokens),
                            modifier = Modifier.weight(2f),
                            color = AiTheme.colors.textPrimary,
                            textAlign = TextAlign.End,
                            style = AiTheme.type.codeSmall
                        )
                        // The cost color comes from the same helper the narrow card uses, so both
                        // layouts color a given cost the same way.
                        Text(
                            text = formatCost(entry.estimatedCostUsd),
                            modifier = Modifier.weight(2f),
                            color = costColor(entry.estimatedCostUsd),
                            textAlign = TextAlign.End,
                            style = AiTheme.type.numeric
                        )
                    }
                    // Dividers go only between rows. With a single entry, lastIndex is 0, so no
                    // divider is drawn.
                    if (index < sortedEntries.lastIndex) {
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    }
                }
            }
        }
    }
}

/**
 * Shows one entry as a titled card for the narrow layout: the provider as a caption, then rows for
 * input tokens, output tokens and cost. It uses the same formatters and cost color as the table.
 */
@Composable
fun ModelEntryCard(entry: ModelCostEntry) {
    PanelCard(modifier = Modifier.fillMaxWidth(), title = entry.displayName) {
        Text(
            text = entry.provider,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption
        )
        Spacer(Modifier.height(AiSpacing.sm))
        KeyValueRow("Input tokens", formatTokenCount(entry.inputTokens), mono = true)
        KeyValueRow("Output tokens", formatTokenCount(entry.outputTokens), mono = true)
        KeyValueRow(
            "Cost",
            formatCost(entry.estimatedCostUsd),
            mono = true,
            valueColor = costColor(entry.estimatedCostUsd)
        )
    }
}
