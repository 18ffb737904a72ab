/*
 * Shows model pricing from ModelRegistry in two Compose views: a collapsible reference table and a
 * dropdown picker for choosing a model. Both read ModelRegistry.getAll(), group the models by
 * provider in alphabetical order, and format prices with formatPricePerMillion. Each view keeps
 * only its own remembered expanded flag. The picker does not store the selection itself: it
 * reports the chosen id through onSelect and shows whatever selectedModelId the caller passes back
 * in.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun ModelPricingReferenceSection() {
    // The section starts collapsed, so PricingTable is not composed, and the registry is not read,
    // until the header is first tapped.
    var expanded by remember { mutableStateOf(false) }
    PanelCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        // The whole header row is the toggle target, and heightIn keeps it at least minTapTarget
        // tall even when the heading text is shorter.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .heightIn(min = minTapTarget)
                .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Model Pricing Reference", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse pricing reference" else "Expand pricing reference",
                tint = AiTheme.colors.textSecondary,
            )
        }
        // Collapsing removes the table from composition, so its remembered horizontal scroll
        // position is lost and starts again at zero on the next expand.
        if (expanded) {
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            PricingTable()
        }
    }
}

@Composable
private fun PricingTable() {
    // This list is read again on every recomposition of the table, unlike the picker's remembered
    // list.
    val all = ModelRegistry.getAll()
    // Provider names are deduplicated and then sorted, so models tagged "b", "a", "b" give the
    // section order ["a", "b"].
    val providers = all.map { it.provider }.distinct().sorted()

    // The columns have fixed widths of 200 + 90 + 90 + 80 dp plus three sm gaps, so horizontal
    // scrolling keeps narrow screens from squeezing them.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .background(AiTheme.colors.panelAlt)
                .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These header widths must stay equal to the data cell widths below, or the columns
            // stop lining up.
            TableHeaderCell("Model", Modifier.width(200.dp))
            TableHeaderCell("Input / 1M", Modifier.width(90.dp), true)
            TableHeaderCell("Output / 1M", Modifier.width(90.dp), true)
            TableHeaderCell("Context", Modifier.width(80.dp), true)
        }
        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        // Each provider gets an uppercase overline label, followed by that provider's model rows.
        providers.forEach { provider ->
            Text(
                provider.uppercase(),
                modifier = Modifier.padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
                style = AiTheme.type.overline,
                color = AiTheme.colors.accent,
            )
            // The full list is filtered again for each provider, and models inside a provider are
            // ordered by displayName. A divider follows every row, including the last one.
            all.filter { it.provider == provider }.sortedBy { it.displayName }.forEach { model ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.width(200.dp)) {
                        Text(
                            model.displayName,
                            style = AiTheme.type.bodyStrong,
                            color = AiTheme.colors.textPrimary,
                        )
                        // The extra "reasoning" caption appears only for reasoning models, so
                        // those rows are taller than the others.
                        if (model.isReasoningModel) {
                            Text(
                                "reasoning",
                                style = AiTheme.type.caption,
                                color = AiTheme.colors.info.fg,
                            )
                        }
                    }
                    // Price cells are right-aligned in a code style so the numbers line up down
                    // the column.
                    Text(
                        formatPricePerMillion(model.inputPricePerMToken),
                        modifier = Modifier.width(90.dp),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textPrimary,
                        textAlign = TextAlign.End,
                    )
                    Text(
                        formatPricePerMillion(model.outputPricePerMToken),
                        modifier = Modifier.width(90.dp),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textPrimary,
                        textAlign = TextAlign.End,
                    )
                    // The context window is drawn in the secondary colour, which sets it apart
                    // from the two price columns.
                    Text(
                        formatContextWindow(model.contextWindowTokens),
                        modifier = Modifier.width(80.dp),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                        textAlign = TextAlign.End,
                    )
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
            }
        }
        // This gap separates the final row divider from the bottom edge of the card.
        Spacer(Modifier.height(AiSpacing.xs))
    }
}

/**
 * The opt-in is needed because the exposed dropdown APIs used below are marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PricingModelPicker(
    selectedModelId: String,
    onSelect: (String) -> Unit,
) {
    // Sorting by provider, then displayName, lets the groupBy below keep providers in alphabetical
    // order, because groupBy keeps first-seen key order. This remember has no key, so the sorted
    // list is built once per composition and does not follow later changes to ModelRegistry.getAll().
    val all = remember { ModelRegistry.getAll().sortedWith(compareBy({ it.provider }, { it.displayName })) }
    // This is null when selectedModelId matches no model in the list. In that case the field shows
    // the raw id and the supporting text is left empty.
    val currentName = all.firstOrNull { it.id == selectedModelId }
    // The open or closed state of the menu is local to this picker and starts closed.
    var expanded by remember { mutableStateOf(false) }

    // Each expand request flips the flag, so tapping the anchor both opens and closes the menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The field is read-only and onValueChange ignores input. For a model "X" from provider
        // "y" it shows "X · y", and it changes only after the caller passes a new selectedModelId.
        OutlinedTextField(
            value = currentName?.let { "${it.displayName} · ${it.provider}" } ?: selectedModelId,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
            enabled = false,
            readOnly = true,
            label = { Text("Model") },
            leadingIcon = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
            trailingIcon = { Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = if (expanded) "Close pricing model picker" else "Open pricing model picker") },
            supportingText = {
                if (currentName != null) Text(
                    "In ${formatPricePerMillion(currentName.inputPricePerMToken)}/M · Out ${formatPricePerMillion(currentName.outputPricePerMToken)}/M",
                    style = AiTheme.type.caption,
                )
            },
        )
        // Dismissing the menu closes it without calling onSelect, so the selection stays as it
        // was.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each provider header is a disabled item with an empty click handler. It therefore
            // acts only as a label and cannot be chosen.
            all.groupBy { it.provider }.forEach { (provider, models) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            provider.uppercase(),
                            style = AiTheme.type.overline,
                            color = AiTheme.colors.accent,
                        )
                    },
                    onClick = {},
                    enabled = false,
                )
                // Clicking a model reports its id first and then closes the menu. The check icon
                // marks the single item whose id equals selectedModelId.
                models.forEach { model ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(
                                    model.displayName,
                                    fontWeight = FontWeight.Medium,
                                    style = AiTheme.type.body,
                                )
                                // This uses the same "In …/M · Out …/M" format as the field's
                                // supporting text, so a model's prices read the same in both
                                // places.
                                Text(
                                    "In ${formatPricePerMillion(model.inputPricePerMToken)}/M · Out ${formatPricePerMillion(model.outputPricePerMToken)}/M",
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textSecondary,
                                )
                            }
                        },
                        onClick = {
                            onSelect(model.id)
                            expanded = false
                        },
                        trailingIcon = if (model.id == selectedModelId) {
                            { Icon(Icons.Default.Check, contentDescription = null) }
                        } else null,
                    )
                }
            }
        }
    }
}
