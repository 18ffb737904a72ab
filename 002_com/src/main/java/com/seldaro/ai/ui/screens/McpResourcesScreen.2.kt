package com.seldaro.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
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
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

@Composable
private fun ResourcesListPane(
    resources: List<McpResource>,
    templates: List<McpResourceTemplate>,
    selectedUri: String?,
    isLoadingUri: String?,
    onResourceClick: (McpResource) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)
    ) {
        // Each section and its header are skipped when its list is empty. With both lists empty
        // the column renders nothing.
        if (resources.isNotEmpty()) {
            item { SectionHeader("Resources (${resources.size})") }
            // Keys must be unique across the whole list, template keys included. A duplicate uri,
            // or a uri equal to a template's uriTemplate, makes LazyColumn throw. Keying by uri
            // also keeps each card's remembered expanded state with its resource when the list
            // reorders.
            items(resources, key = { it.uri }) { resource ->
                ResourceCard(
                    resource = resource,
                    isSelected = selectedUri == resource.uri,
                    isLoading = isLoadingUri == resource.uri,
                    onClick = { onResourceClick(resource) }
                )
            }
        }
        if (templates.isNotEmpty()) {
            item { SectionHeader("Resource Templates (${templates.size})") }
            items(templates, key = { it.uriTemplate }) { template ->
                ResourceTemplateCard(template)
            }
        }
    }
}

@Composable
private fun ResourceContentPanel(
    resourceContent: ResourceContent?,
    selectedResource: McpResource?,
    onClose: () -> Unit
) {
    // With no content there is no close button, so onClose can only fire once content exists.
    if (resourceContent == null) {
        PanelCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AiSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Click a resource to view its content", style = AiTheme.typography.labelSemibold, color = AiTheme.colors.textMuted)
                Spacer(Modifier.height(AiSpacing.xs))
                Text("The content will appear here", style = AiTheme.typography.caption, color = AiTheme.colors.textFaint)
            }
        }
        return
    }
    PanelCard(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // The header is filled only when a resource is selected. Content can still render
                // below an empty header when selectedResource is null.
                selectedResource?.let {
                    Text(it.name, style = AiTheme.typography.labelStrong, color = AiTheme.colors.text)
                    Text(it.uri, style = AiTheme.typography.mono, color = AiTheme.colors.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, null, tint = AiTheme.colors.textMuted) }
        }
        HorizontalDivider(color = AiTheme.colors.border)
        Spacer(Modifier.height(AiSpacing.sm))

        // Branch order matters. An error hides any text or blob, and text that is blank falls
        // through to the blob check.
        when {
            resourceContent.error != null -> {
                Text("Error: ${resourceContent.error}", style = AiTheme.typography.labelSemibold, color = AiTheme.colors.error)
            }
            // The null-or-blank check lets text be passed below as non-null. Whitespace-only text
            // counts as empty here.
            !resourceContent.text.isNullOrBlank() -> {
                SelectionContainer {
                    Text(
                        text = resourceContent.text,
                        style = AiTheme.typography.mono,
                        color = AiTheme.colors.text,
                        softWrap = true
                    )
                }
            }
            resourceContent.blob != null -> {
                // This is the length of the base64 string, not the decoded size. For example, 8
                // chars decode to at most 6 bytes.
                Text("Binary content (${resourceContent.blob.length} chars base64)", style = AiTheme.typography.labelSemibold, color = AiTheme.colors.textMuted)
                Spacer(Modifier.height(AiSpacing.xs))
                Text("Preview not available for binary data", style = AiTheme.typography.caption, color = AiTheme.colors.textMuted)
            }
            else -> {
                Text("(empty resource)", style = AiTheme.typography.caption, color = AiTheme.colors.textMuted)
            }
        }
    }
}

@Composable
fun ResourceCard(
    resource: McpResource,
    isSelected: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit
) {
    // Expansion is local to each card and does not follow selection. Selecting another resource
    // leaves this card open, and only pressing this card toggles it.
    var expanded by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Pressing the card selects it and toggles the details section
            .seldaroPress(onClick = {
                onClick()
                expanded = !expanded
            }),
        shape = RoundedCornerShape(AiRadius.md),
        color = if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else AiTheme.colors.panel,
        border = BorderStroke(AiRadius.hairline, if (isSelected) AiTheme.colors.borderFocus else AiTheme.colors.border)
    ) {
        Column(modifier = Modifier.padding(AiSpacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // isLoadingUri holds a single uri, so at most one card shows the spinner in place
                // of its icon.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 1.5.dp, color = AiTheme.colors.accent)
                } else {
                    Icon(Icons.Default.Description, null, tint = AiTheme.colors.accentMuted, modifier = Modifier.size(16.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(resource.name, style = AiTheme.typography.labelSemibold, color = AiTheme.colors.text)
                    Text(resource.uri, style = AiTheme.typography.mono, color = AiTheme.colors.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (resource.mimeType != null) {
                    Surface(shape = RoundedCornerShape(AiRadius.sm), color = AiTheme.colors.panelRaised, border = BorderStroke(AiRadius.hairline, AiTheme.colors.border)) {
                        Text(resource.mimeType, style = AiTheme.typography.caption, color = AiTheme.colors.textMuted, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = AiTheme.colors.textMuted, modifier = Modifier.size(16.dp))
            }
            AnimatedVisibility(visible = expanded) {
                Column(modifier = Modifier.padding(top = AiSpacing.xs)) {
                    // With a blank description the expanded area renders empty, but the chevron
                    // still toggles.
                    if (!resource.description.isNullOrBlank()) {
                        Text(resource.description, style = AiTheme.typography.caption, color = AiTheme.colors.textMuted)
                    }
                }
            }
        }
    }
}

@Composable
fun ResourceTemplateCard(template: McpResourceTemplate) {
    PanelCard(Modifier.fillMaxWidth()) {
        Text(template.name, style = AiTheme.typography.labelSemibold, color = AiTheme.colors.text)
        Text(template.uriTemplate, style = AiTheme.typography.mono, color = AiTheme.colors.textMuted)
        if (!template.description.isNullOrBlank()) {
            Text(template.description, style = AiTheme.typography.caption, color = AiTheme.colors.textMuted)
        }
    }
}
