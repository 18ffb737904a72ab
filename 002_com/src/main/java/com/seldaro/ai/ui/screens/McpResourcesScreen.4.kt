package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun McpResourcesScreenContent(
    closeWithReopenSnackbar: () -> Unit,
    openResource: (McpResource) -> Unit,
    errorMessage: MutableState<String?>,
    resources: MutableState<List<McpResource>>,
    templates: MutableState<List<McpResource>>,
    selectedResource: MutableState<McpResource?>,
    isLoading: MutableState<Boolean>,
    resourceContent: MutableState<ResourceContent?>,
    innerPadding: PaddingValues,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        McpResourcesScreenBody(
            closeWithReopenSnackbar = closeWithReopenSnackbar,
            openResource = openResource,
            errorMessage = errorMessage,
            resources = resources,
            templates = templates,
            selectedResource = selectedResource,
            isLoading = isLoading,
            resourceContent = resourceContent,
        )
    }
}

/**
 * This adds entries to the caller's lazy list and does not create a list of its own.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.ResourcesListItems(
    resources: List<McpResource>,
    templates: List<McpResource>,
    selectedUri: String?,
    isLoadingUri: String?,
    onResourceClick: (McpResource) -> Unit,
) {
    item {
        SectionLabel("Resources (${resources.size})")
        Spacer(Modifier.height(AiSpacing.xs))
    }
    // The empty-state line is added below the header, so an empty list still shows "Resources (0)"
    // followed by this message.
    if (resources.isEmpty()) {
        item {
            Text(
                text = "No resources available",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
    // Selection and loading are matched by URI, so every entry that shares a URI with the selected
    // or loading resource is highlighted.
    items(resources) { resource ->
        ResourceListItem(
            resource = resource,
            isSelected = selectedUri == resource.uri,
            isLoading = isLoadingUri == resource.uri,
            onClick = { onResourceClick(resource) },
        )
    }
    // This header is always added, even with no templates, and templates get no empty-state
    // message.
    item {
        Spacer(Modifier.height(AiSpacing.md))
        SectionLabel("Resource Templates (${templates.size})")
        Spacer(Modifier.height(AiSpacing.xs))
    }
    // Templates are listed for reference only; they cannot be opened.
    items(templates) { template ->
        ResourceTemplateItem(template)
    }
}

@Composable
private fun ResourceContentHeader(resourceContent: ResourceContent) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        Text(
            text = "URI: ${resourceContent.uri}",
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textSecondary,
        )
        Text(
            text = "MIME: ${resourceContent.mimeType}",
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun ResourceContentBody(resourceContent: ResourceContent) {
    SelectionContainer {
        Text(
            text = resourceContent.text ?: "(empty)",
            modifier = Modifier
                .padding(AiSpacing.md)
                .verticalScroll(rememberScrollState()),
            style = AiTheme.type.code,
            color = AiTheme.colors.textPrimary,
        )
    }
}
