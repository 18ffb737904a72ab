package com.seldaro.ai.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpResourceTemplate
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.delay

/**
 * Lists resources and templates once on first composition.
 */
@Composable
fun McpResourcesScreen(
    resourceProvider: McpResourceProvider,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val resources = remember { mutableStateOf<List<McpResource>>(emptyList()) }
    val templates = remember { mutableStateOf<List<McpResourceTemplate>>(emptyList()) }
    val selectedResource = remember { mutableStateOf<McpResource?>(null) }
    val resourceContent = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val lastClosedResource = remember { mutableStateOf<McpResource?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Load resources and templates
    LaunchedEffect(Unit) {
        // Resources are listed first: if templates fail, the loaded resources stay, but if
        // resources fail, templates are never requested and stay empty.
        try {
            resources.value = resourceProvider.listResources()
            templates.value = resourceProvider.listResourceTemplates()
        } catch (e: Exception) {
            Logger.e("McpResources", "Failed to list resources/templates", e)
            // e.message can be null, so errorMessage may remain null after a failure.
            errorMessage.value = e.message
        }
    }

    // Load resource content
    val openResource: (McpResource) -> Unit = remember(scope, resourceProvider) {
        { resource ->
            loadResource(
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

    // Keyed on openResource so the snackbar's reopen action always calls the current opener.
    val closeWithReopenSnackbar = remember(scope, openResource) {
        {
            closeResource(
                scope = scope,
                selectedResource = selectedResource,
                lastClosedResource = lastClosedResource,
                resourceContent = resourceContent,
                snackbarHostState = snackbarHostState,
                openResource = openResource
            )
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { snackbarHost(snackbarHostState) }
    ) { paddingValues ->
        McpResourcesContent(
            closeWithReopenSnackbar = closeWithReopenSnackbar,
            openResource = openResource,
            errorMessage = errorMessage,
            resources = resources,
            templates = templates,
            selectedResource = selectedResource,
            isLoading = isLoading,
            resourceContent = resourceContent,
            paddingValues = paddingValues
        )
    }

    // Clear last closed resource after 5 seconds
    LaunchedEffect(lastClosedResource.value) {
        // The effect restarts whenever lastClosedResource changes, which cancels any pending
        // delay, so each new close gets a full 5000 ms. Setting it to null restarts the effect
        // once more, and the null check ends that run at once.
        if (lastClosedResource.value != null) {
            delay(5000)
            lastClosedResource.value = null
        }
    }
}
