package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing

// Header, an optional error banner, and the resource list with the selected
// resource's content: side by side on wide layouts, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.McpResourcesContent(
    errorMessage: MutableState<String?>,
    resources: MutableState<List<McpResource>>,
    templates: MutableState<List<McpResourceTemplate>>,
    selectedResource: MutableState<McpResource?>,
    isLoading: MutableState<Boolean>,
    resourceContent: MutableState<ResourceContent?>,
    openResource: (McpResource) -> Unit,
    closeWithReopenSnackbar: () -> Unit,
) {
    // The 1000.dp breakpoint is checked against the current constraints, so a resize that crosses
    // it recomposes into the other layout. Selection and content live in the passed-in states, so
    // they carry across the switch.
    val isWide = maxWidth > 1000.dp

    Column(
        modifier = Modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "MCP Resources",
            subtitle = "Browse URI-addressable resources exposed by the MCP server. Click a resource to read its content.",
        )

        errorMessage.value?.let { msg ->
            ErrorBanner(message = msg)
        }

        if (isWide) {
            // weight(1f) gives the row whatever height remains after the header and the optional
            // banner.
            Row(
                modifier = Modifier.fillMaxSize().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the selected resource's URI is flagged as loading, and it is null whenever
                // isLoading is false.
                ResourcesListPane(
                    resources = resources.value,
                    templates = templates.value,
                    selectedResourceUri = selectedResource.value?.uri,
                    isLoadingUri = if (isLoading.value) selectedResource.value?.uri else null,
                    onSelect = openResource,
                    modifier = Modifier.weight(0.35f).fillMaxHeight(),
                )
                // The remaining width is split 35% list, 65% content.
                Box(
                    modifier = Modifier.weight(0.65f).fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ResourceContentPanel(
                        content = resourceContent.value,
                        selectedResource = selectedResource.value,
                        onClose = closeWithReopenSnackbar,
                    )
                }
            }
        } else {
            // When stacked, the panel appears only once content exists. The wide layout always
            // shows it, even with null content, and sits it above the list.
            if (resourceContent.value != null) {
                ResourceContentPanel(
                    content = resourceContent.value,
                    selectedResource = selectedResource.value,
                    onClose = closeWithReopenSnackbar,
                )
            }
            // The list fills the height left below the panel, if one is shown.
            ResourcesListPane(
                resources = resources.value,
                templates = templates.value,
                selectedResourceUri = selectedResource.value?.uri,
                isLoadingUri = if (isLoading.value) selectedResource.value?.uri else null,
                onSelect = openResource,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}
