/*
 * Shows a collapsible card that lists knowledge-graph entities as chips and shows details for one
 * selected entity. The header row is always visible and shows the entity count. The toggle button
 * flips a local expanded flag, and that flag drives an animated section. Tapping a chip stores the
 * entity's name. The panel then asks the context store for that entity and its relations, and
 * EntityDetailPanel renders the result as relation arrows and bulleted observations.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.ContextStore
import com.seldaro.ai.mcp.KnowledgeEntity
import com.seldaro.ai.mcp.KnowledgeRelation
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Collapsible knowledge graph panel rendering entities as chips, with an
 * expandable detail view showing observations and relations.
 */
@Composable
fun KnowledgeGraphPanel(
    contextStore: ContextStore,
    entities: List<KnowledgeEntity>,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Collapsed by default. The flag is held with remember, so it lasts across recompositions but
    // resets when the panel leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // Holds at most one selected entity, identified by name, and null means nothing is selected.
    // Only the name is stored, so the entity and its relations are fetched fresh from the store on
    // every recomposition.
    var expandedEntityName by remember { mutableStateOf<String?>(null) }

    PanelCard(modifier = modifier.fillMaxWidth()) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector        = Icons.Default.AccountTree,
                contentDescription = null,
                modifier           = Modifier.size(18.dp),
                tint               = colors.accent,
            )
            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                text     = "Knowledge Graph",
                modifier = Modifier.weight(1f),
                color    = colors.textPrimary,
                style    = AiTheme.type.heading,
            )
            // Uses the size of the passed-in list, so the count stays visible and current while
            // the body is collapsed.
            Text(
                text  = "${entities.size} entities",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // Toggling swaps the icon and its accessibility description together, so the spoken
            // label always matches the action the next tap will perform.
            IconButton(onClick = { expanded = !expanded }, modifier = Modifier.size(44.dp)) {
                Icon(
                    imageVector        = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse knowledge graph" else "Expand knowledge graph",
                    tint               = colors.textSecondary,
                )
            }
        }

        // While collapsed, the whole body, including the store lookup below, leaves the
        // composition once the shrink animation ends. The selected name is held outside this
        // block, so it survives a collapse and re-expand.
        AnimatedVisibility(
            visible = expanded,
            enter   = expandVertically(),
            exit    = shrinkVertically(),
        ) {
            Column(
                modifier            = Modifier.padding(top = AiSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // An empty list shows a placeholder instead of the chip row, and no store lookup
                // happens in that case.
                if (entities.isEmpty()) {
                    Text(
                        "No entities in the knowledge graph yet.",
                        color = colors.textSecondary,
                        style = AiTheme.type.body,
                    )
                } else {
                    // Entity chips in a horizontally scrolling row
                    LazyRow(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    ) {
                        // Entity names serve as the lazy-list keys, so names must be unique within
                        // the list, because the lazy layout rejects repeated keys. Each tap
                        // toggles the selection. Tapping "A" selects it, tapping "A" again clears
                        // it, and tapping "B" while "A" is selected switches straight to "B".
                        items(entities, key = { it.name }) { entity ->
                            FilterChip(
                                selected   = expandedEntityName == entity.name,
                                label      = { EntityChipLabel(entity.name) },
                                onClick    = {
                                    expandedEntityName =
                                        if (expandedEntityName == entity.name) null else entity.name
                                },
                            )
                        }
                    }

                    // Expanded entity detail
                    expandedEntityName?.let { name ->
                        val (entity, rels) = contextStore.getEntityWithRelations(name)
                        // If the store has no entity with the selected name, nothing is drawn, yet
                        // that chip still appears selected until it is tapped again.
                        if (entity != null) {
                            EntityDetailPanel(
                                entity    = entity,
                                relations = rels,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the detail card in a fixed order: relations first, then observations, then a fallback
 * message. Each section is skipped when its list is empty.
 */
@Composable
internal fun EntityDetailPanel(
    entity: KnowledgeEntity,
    relations: List<KnowledgeRelation>,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(AiRadius.sm),
        color    = colors.panelAlt,
        border   = BorderStroke(AiRadius.hairline, colors.borderSubtle),
    ) {
        Column(
            modifier            = Modifier.padding(AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Relations
            if (relations.isNotEmpty()) {
                SectionLabel("Relations")
                // Each relation is drawn from its own endpoints, so the selected entity may appear
                // on either side of the arrow.
                relations.forEach { rel ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                        verticalAlignment     = Alignment.CenterVertically,
                    ) {
                        EntityChipLabel(rel.fromEntity)
                        // The relation type is placed inside a text arrow. For example, type
                        // "uses" between "App" and "Db" reads App ──uses──> Db.
                        Text(
                            text  = "──${rel.relationType}──>",
                            color = colors.textTertiary,
                            style = AiTheme.type.codeSmall,
                        )
                        EntityChipLabel(rel.toEntity)
                    }
                }
            }

            // Observations
            if (entity.observations.isNotEmpty()) {
                SectionLabel("Observations")
                // Observations are rendered in list order as bullet rows. Top alignment keeps the
                // bullet on the first line when an observation wraps.
                entity.observations.forEach { obs ->
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                        Text("•", color = colors.accent, style = AiTheme.type.body)
                        Text(obs, color = colors.textPrimary, style = AiTheme.type.body)
                    }
                }
            }

            // The message appears only when both lists are empty. If either list has items, its
            // own section above is the only content.
            if (entity.observations.isEmpty() && relations.isEmpty()) {
                Text("No observations or relations recorded.", color = colors.textSecondary, style = AiTheme.type.body)
            }
        }
    }
}
