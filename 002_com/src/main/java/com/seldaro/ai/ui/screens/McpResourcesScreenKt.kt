package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceProvider
import kotlinx.coroutines.launch

private fun readIsLoading(
    isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    val value by isLoadingDelegate
    return value
}

private fun writeIsLoading(
    isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    isLoading: Boolean,
) {
    isLoadingDelegate.value = isLoading
}

private fun readErrorMessage(
    errorMessageDelegate: androidx.compose.runtime.MutableState<String?>,
): String? {
    val value by errorMessageDelegate
    return value
}

private fun writeErrorMessage(
    errorMessageDelegate: androidx.compose.runtime.MutableState<String?>,
    message: String?,
) {
    errorMessageDelegate.value = message
}

private fun readLastClosedResource(
    lastClosedResourceDelegate: androidx.compose.runtime.MutableState<McpResource?>,
): McpResource? {
    val value by lastClosedResourceDelegate
    return value
}

private fun writeLastClosedResource(
    lastClosedResourceDelegate: androidx.compose.runtime.MutableState<McpResource?>,
    resource: McpResource?,
) {
    lastClosedResourceDelegate.value = resource
}

private fun readExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    val value by expandedDelegate
    return value
}

private fun writeExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    expanded: Boolean,
) {
    expandedDelegate.value = expanded
}

// Loads the resource's content in the background, tracking loading and error state.
private fun openResourceAction(
    scope: kotlinx.coroutines.CoroutineScope,
    resourceProvider: McpResourceProvider,
    selectedResourceDelegate: androidx.compose.runtime.MutableState<McpResource?>,
    isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    errorMessageDelegate: androidx.compose.runtime.MutableState<String?>,
    resourceContentDelegate: androidx.compose.runtime.MutableState<ResourceContent?>,
    resource: McpResource,
) {
    scope.launch {
        writeSelectedResource(selectedResourceDelegate, resource)
        writeIsLoading(isLoadingDelegate, true)
        // Clear any earlier error so a stale message does not show while the new read is loading.
        writeErrorMessage(errorMessageDelegate, null)
        try {
            writeResourceContent(resourceContentDelegate, resourceProvider.readResource(resource.uri))
        } catch (e: Exception) {
            // A failed read leaves the previous content in place, and the message may be null.
            writeErrorMessage(errorMessageDelegate, e.message)
        } finally {
            // Runs on success and on failure, so loading never stays stuck on.
            writeIsLoading(isLoadingDelegate, false)
        }
    }
}

// Closes the selected resource and offers to reopen it from a snackbar.
private fun closeWithReopenAction(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedResourceDelegate: androidx.compose.runtime.MutableState<McpResource?>,
    lastClosedResourceDelegate: androidx.compose.runtime.MutableState<McpResource?>,
    resourceContentDelegate: androidx.compose.runtime.MutableState<ResourceContent?>,
    snackbarHostState: SnackbarHostState,
    openResource: (McpResource) -> Unit,
) {
    // Capture the selection before clearing it below; after that the state holds null and the
    // closed resource would be lost.
    val closedResource = readSelectedResource(selectedResourceDelegate)
    writeLastClosedResource(lastClosedResourceDelegate, closedResource)
    writeResourceContent(resourceContentDelegate, null)
    writeSelectedResource(selectedResourceDelegate, null)
    // No snackbar appears when nothing was selected, though the last closed resource is still
    // overwritten with null.
    closedResource?.let {
        scope.launch {
            // Suspends until the snackbar is dismissed or its action is taken, so this runs in its
            // own coroutine rather than blocking the close.
            val result = snackbarHostState.showSnackbar(
                message = "Resource closed",
                actionLabel = "Reopen",
            )
            if (result == SnackbarResult.ActionPerformed) {
                // Reopens the resource captured at close time, not whatever the last-closed state
                // holds by then.
                openResource(it)
            }
        }
    }
}

@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState): @Composable (() -> Unit) {
    return { SnackbarHost(hostState = snackbarHostState) }
}
