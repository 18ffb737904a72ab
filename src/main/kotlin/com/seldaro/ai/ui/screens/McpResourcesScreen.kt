/*
 * Lets the user browse what an McpResourceProvider exposes. On first composition it lists
 * resources and resource templates, pressing a resource card reads that resource's content into a
 * panel, and closing the panel offers a snackbar to read it again. All screen state lives in
 * MutableState holders created once in McpResourcesScreen and passed by reference to the action
 * functions and composables below, which write to them directly so the UI recomposes. A read's
 * result is applied only while its resource is still the selection. Layout switches between
 * side-by-side and stacked panes at 1000 dp of available width.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Schema
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun McpResourcesScreen(
    resourceProvider: McpResourceProvider,
    modifier: Modifier = Modifier
) {
    // The scope is tied to this composable's lifetime. Coroutines launched by the open and close
    // actions, including resource reads and snackbar waits, are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Both lists start empty and stay empty if listing fails, so the list pane shows zero counts
    // and the "No resources available" line.
    val resources = remember { mutableStateOf<List<McpResource>>(emptyList()) }
    val templates = remember { mutableStateOf<List<McpResourceTemplate>>(emptyList()) }
    // selectedResource and resourceContent move together. openResourceAction sets the selection at
    // once but fills content only when its read succeeds, and closeWithReopenAction clears both.
    val selectedResource = remember { mutableStateOf<McpResource?>(null) }
    val resourceContent = remember { mutableStateOf<ResourceContent?>(null) }
    // Set true when a read starts and cleared only by the read for the current selection. The
    // views see it only through the selected resource's URI.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Holds the most recently closed resource. The effect at the end of this function resets it to
    // null five seconds after it is set.
    val lastClosedResource = remember { mutableStateOf<McpResource?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Load resources and templates
    LaunchedEffect(Unit) {
        // Both lists are fetched in sequence inside one try. If listing resources throws,
        // templates are never requested; if listing templates throws, the resources already stored
        // remain. The exception message can be null, in which case no banner appears.
        try {
            resources.value = resourceProvider.listResources()
            templates.value = resourceProvider.listResourceTemplates()
        } catch (e: Exception) {
            Logger.e("McpResources", "Failed to list resources/templates", e)
            errorMessage.value = e.message
        }
    }

    // Load resource content
    val openResource: (McpResource) -> Unit = remember(scope, resourceProvider) {
        { resource ->
            openResourceAction(
                scope = scope,
                resourceProvider = resourceProvider,
                selectedResource = selectedResource,
                isLoading = isLoading,
                errorMessage = errorMessage,
                resourceContent = resourceContent,
                resource = resource
            )
        }
    }

    // Each action is remembered with the scope and provider (or the open action) as keys, so the
    // lambdas keep their identity across recompositions. The state holders are not keys because
    // remember returns the same instances every time.
    val closeWithReopenSnackbar = remember(scope, openResource) {
        {
            closeWithReopenAction(
                scope = scope,
                selectedResource = selectedResource,
                lastClosedResource = lastClosedResource,
                resourceContent = resourceContent,
                snackbarHostState = snackbarHostState,
                openResource = openResource
            )
        }
    }

    // The screen-level Scaffold owns the snackbar host used by the close action. Its inner padding
    // is forwarded and applied by McpResourcesScreenContent.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { paddingValues ->
        McpResourcesScreenContent(
            closeWithReopenSnackbar = closeWithReopenSnackbar,
            openResource = openResource,
            errorMessage = errorMessage,
            resources = resources,
            templates = templates,
            selectedResource = selectedResource,
            isLoading = isLoading,
            resourceContent = resourceContent,
            innerPadding = paddingValues
        )
    }

    // Clear last closed resource after 5 seconds
    LaunchedEffect(lastClosedResource.value) {
        // The effect is keyed on the value, so closing another resource within five seconds
        // cancels the pending delay and starts a new one. Setting an equal value does not change
        // the state and leaves the running timer alone. A null value simply ends the effect.
        if (lastClosedResource.value != null) {
            delay(5000)
            lastClosedResource.value = null
        }
    }
}

// Loads the resource's content in the background, tracking loading and error state.
private fun openResourceAction(
    scope: CoroutineScope,
    resourceProvider: McpResourceProvider,
    selectedResource: MutableState<McpResource?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    resourceContent: MutableState<ResourceContent?>,
    resource: McpResource,
) {
    // The selection, loading flag and error are reset inside the coroutine before the read starts.
    // The previous content is not cleared and stays visible until this read stores a result.
    scope.launch {
        selectedResource.value = resource
        isLoading.value = true
        errorMessage.value = null
        try {
            val content = resourceProvider.readResource(resource.uri)
            // The equality check drops stale replies. For example, open A, then open B before A's
            // read returns: A's content arrives while B is selected, so it is discarded. A close
            // in between (selection null) discards the reply too.
            if (selectedResource.value == resource) resourceContent.value = content
        } catch (e: Exception) {
            // On failure the previous content is kept and only the error message is set. A null
            // exception message leaves no banner.
            if (selectedResource.value == resource) errorMessage.value = e.message
        } finally {
            // Runs on success and on failure; only the read for the current selection clears loading.
            if (selectedResource.value == resource) isLoading.value = false
        }
    }
}

// Closes the selected resource and offers to reopen it from a snackbar.
private fun closeWithReopenAction(
    scope: CoroutineScope,
    selectedResource: MutableState<McpResource?>,
    lastClosedResource: MutableState<McpResource?>,
    resourceContent: MutableState<ResourceContent?>,
    snackbarHostState: SnackbarHostState,
    openResource: (McpResource) -> Unit,
) {
    // The selection is captured before it is cleared, so the snackbar's Reopen action still knows
    // which resource to read again.
    val closedResource = selectedResource.value
    lastClosedResource.value = closedResource
    resourceContent.value = null
    // isLoading is not touched here. A read still running will see a null selection and leave the
    // flag set, but with no selection the list derives no loading URI, so no indicator shows.
    selectedResource.value = null
    // With nothing selected there is nothing to offer, so no snackbar is shown, though the content
    // and lastClosedResource are still reset.
    closedResource?.let {
        scope.launch {
            // showSnackbar suspends until the snackbar is dismissed or its action is pressed.
            // Another snackbar requested on the same host meanwhile waits its turn.
            val result = snackbarHostState.showSnackbar(
                message = "Resource closed",
                actionLabel = "Reopen",
            )
            if (result == SnackbarResult.ActionPerformed) {
                // Reopen goes through the normal open path, so the content is read from the
                // provider again rather than restored from memory.
                openResource(it)
            }
        }
    }
}

@Composable
private fun McpResourcesScreenContent(
    closeWithReopenSnackbar: () -> Unit,
    openResource: (McpResource) -> Unit,
    errorMessage: MutableState<String?>,
    resources: MutableState<List<McpResource>>,
    templates: MutableState<List<McpResourceTemplate>>,
    selectedResource: MutableState<McpResource?>,
    isLoading: MutableState<Boolean>,
    resourceContent: MutableState<ResourceContent?>,
    innerPadding: PaddingValues,
) {
    // BoxWithConstraints exposes the space left after the Scaffold padding as maxWidth, which
    // McpResourcesContent reads to pick its layout.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        McpResourcesContent(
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
    // For example, 1200 dp of available width gives the side-by-side layout and 900 dp gives the
    // stacked one. The width compared is the box's, measured before the column's own padding.
    val isWide = maxWidth > 1000.dp

    Column(
        modifier = Modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "MCP Resources",
            subtitle = "Browse URI-addressable resources exposed by the MCP server. Click a resource to read its content.",
        )

        // The banner stays until an open action clears the message, so a listing-failure banner
        // disappears once any resource is opened.
        errorMessage.value?.let { msg ->
            ErrorBanner(message = msg)
        }

        if (isWide) {
            // In the wide layout the Row takes the column's remaining height, and the list and
            // content panes split its width 35 to 65 by weight. Only the selected resource can
            // show as loading, and only while isLoading is true.
            Row(
                modifier = Modifier.fillMaxSize().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                ResourcesListPane(
                    resources = resources.value,
                    templates = templates.value,
                    selectedUri = selectedResource.value?.uri,
                    isLoadingUri = if (isLoading.value) selectedResource.value?.uri else null,
                    onResourceClick = openResource,
                    modifier = Modifier.weight(0.35f).fillMaxHeight(),
                )
                Box(
                    modifier = Modifier.weight(0.65f).fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The wide layout always shows the panel, so its placeholder text appears
                    // whenever no content is loaded.
                    ResourceContentPanel(
                        resourceContent = resourceContent.value,
                        selectedResource = selectedResource.value,
                        onClose = closeWithReopenSnackbar,
                    )
                }
            }
        } else {
            // The stacked layout places the panel above the list only while content exists, so the
            // placeholder branch is never reached here.
            if (resourceContent.value != null) {
                ResourceContentPanel(
                    resourceContent = resourceContent.value,
                    selectedResource = selectedResource.value,
                    onClose = closeWithReopenSnackbar,
                )
            }
            ResourcesListPane(
                resources = resources.value,
                templates = templates.value,
                selectedUri = selectedResource.value?.uri,
                isLoadingUri = if (isLoading.value) selectedResource.value?.uri else null,
                onResourceClick = openResource,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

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
        ResourcesListItems(resources, templates, selectedUri, isLoadingUri, onResourceClick)
    }
}

/**
 * This function is not composable itself. It registers lazy items in order: a resources header, an
 * optional empty note, one card per resource, a templates header and one card per template. Items
 * are added without keys, so each ResourceCard's remembered expansion is tied to its position in
 * the list rather than to a resource.
 */
private fun LazyListScope.ResourcesListItems(
    resources: List<McpResource>,
    templates: List<McpResourceTemplate>,
    selectedUri: String?,
    isLoadingUri: String?,
    onResourceClick: (McpResource) -> Unit,
) {
    item {
        SectionLabel("Resources (${resources.size})")
        Spacer(Modifier.height(AiSpacing.xs))
    }
    // With no resources, both the "Resources (0)" header and this note appear. Templates have no
    // such note and show only their header with a zero count.
    if (resources.isEmpty()) {
        item {
            Text(
                text = "No resources available",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
    }
    // Selection and loading are matched by URI, so resources that share a URI are highlighted
    // together.
    items(resources) { resource ->
        ResourceCard(
            resource = resource,
            isSelected = selectedUri == resource.uri,
            isLoading = isLoadingUri == resource.uri,
            onClick = { onResourceClick(resource) },
        )
    }
    item {
        Spacer(Modifier.height(AiSpacing.md))
        SectionLabel("Resource Templates (${templates.size})")
        Spacer(Modifier.height(AiSpacing.xs))
    }
    // Templates are listed for reference only; they cannot be opened.
    items(templates) { template ->
        ResourceTemplateCard(template)
    }
}

@Composable
private fun ResourceContentPanel(
    resourceContent: ResourceContent?,
    selectedResource: McpResource?,
    onClose: () -> Unit
) {
    // With no content, a placeholder card is drawn and the function returns early. The header and
    // close button therefore exist only when content is present.
    if (resourceContent == null) {
        PanelCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AiSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Click a resource to view its content", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textSecondary)
                Spacer(Modifier.height(AiSpacing.xs))
                Text("The content will appear here", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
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
                // If no resource is passed, the header column stays empty and only the close
                // button shows.
                selectedResource?.let {
                    Text(it.name, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                    Text(it.uri, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = AiTheme.colors.textSecondary) }
        }
        HorizontalDivider(color = AiTheme.colors.border)
        Spacer(Modifier.height(AiSpacing.sm))

        // Branches are checked in order, so an error wins even if text is present, and blank text
        // falls through. For example, text "  " with a non-null blob shows the binary notice,
        // while text "  " with no blob shows "(empty resource)".
        when {
            resourceContent.error != null -> {
                Text("Error: ${resourceContent.error}", style = AiTheme.type.bodyStrong, color = AiTheme.colors.danger.fg)
            }
            !resourceContent.text.isNullOrBlank() -> {
                SelectionContainer {
                    Text(
                        text = resourceContent.text,
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                        softWrap = true
                    )
                }
            }
            resourceContent.blob != null -> {
                // The count is the length of the base64 string, not the decoded byte size.
                Text("Binary content (${resourceContent.blob.length} chars base64)", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textSecondary)
                Spacer(Modifier.height(AiSpacing.xs))
                Text("Preview not available for binary data", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
            else -> {
                Text("(empty resource)", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
        }
    }
}

@Composable
private fun ResourceCard(
    resource: McpResource,
    isSelected: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // Expansion state lives only in this card's composition, so it resets to collapsed whenever
    // the card leaves composition. Pressing the card selects it and toggles the details.
    val expanded = remember { mutableStateOf(false) }

    // Every press both reruns the open action, reading the resource again, and flips expansion. A
    // second press on the selected card therefore reloads it and collapses the details.
    PanelCard(
        modifier = if (isSelected) {
            // Only the selected card gets the focus-coloured hairline border; the others pass a
            // bare Modifier.
            Modifier.border(AiRadius.hairline, AiTheme.colors.borderFocus, RoundedCornerShape(AiRadius.md))
        } else {
            Modifier
        },
        contentPadding = PaddingValues(AiSpacing.lg),
        onClick = {
            onClick()
            expanded.value = !expanded.value
        },
    ) {
        Column {
            // Header row
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Storage,
                    contentDescription = "Resource",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(modifier = Modifier.width(AiSpacing.md))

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
                    // The description is skipped when null or empty, but whitespace-only text
                    // still renders. In the header it is clipped to two lines, and the expanded
                    // section repeats it in full.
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
                    // While the selected card's read is pending, the pulsing dot replaces the
                    // chevron, so the expansion indicator is hidden even if the card is expanded.
                    StatusDot(status = AiStatus.Info, pulse = true)
                } else {
                    val chevron = if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ChevronRight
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
                // The expanded section shows the URI without line limits inside a
                // SelectionContainer, so the full value can be selected and copied even when the
                // header truncates it.
                Spacer(modifier = Modifier.height(AiSpacing.sm))
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                Spacer(modifier = Modifier.height(AiSpacing.sm))

                SectionLabel("Full URI")
                SelectionContainer {
                    Text(
                        text = resource.uri,
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                    )
                }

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
            Column(Modifier.weight(1f)) {
                Text(
                    template.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    template.uriTemplate, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The check lets description be passed to Text as a non-null String. As in
                // ResourceCard, whitespace-only text still shows.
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
