package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TopAppBar is marked experimental in Material3, so callers must opt in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("Profile") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored icon flips in right-to-left layouts, so "back" still points
                // toward the leading edge.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}

@Composable
private fun AccountSnackbar(snackbarHost: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHost)
}

/**
 * Holds no state of its own; every change goes out through the hoisted callbacks.
 */
@Composable
private fun AccountContent(
    state: AccountScreenState,
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
    onClearCachePressed: () -> Unit,
    onNoticesPressed: () -> Unit,
    onSignOutPressed: () -> Unit,
    onSignInPressed: () -> Unit,
    appearance: AppAppearance,
    onAppearanceChange: (AppAppearance) -> Unit,
    uriHandler: UriHandler,
    scope: CoroutineScope,
    isAuthenticated: Boolean,
    snackbarHost: SnackbarHostState,
    padding: PaddingValues
) {
    // The scaffold padding goes on the modifier so the list clears the top bar; contentPadding
    // only adds inner spacing that scrolls with the items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(
            horizontal = 20.dp,
            vertical = AiSpacing.lg
        ),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md)
    ) {
        // Stable keys let LazyColumn keep each card's remembered state tied to that card rather
        // than to its position.
        item(key = "appearance") {
            AppearanceCard(
                selected = appearance,
                onSelect = onAppearanceChange
            )
        }
        item(key = "workspace") {
            WorkspaceCard(
                state = state,
                onSwitchWorkspacePressed = onSwitchWorkspacePressed,
                onCreateWorkspacePressed = onCreateWorkspacePressed
            )
        }
        item(key = "privacy") {
            PrivacyCard(
                state = state,
                snackbarHost = snackbarHost
            )
        }
        item(key = "data") {
            DataCard(
                onOpenDataFolder = {
                    // Fall back to a snackbar when no handler can open the local folder
                    val opened = runCatching { uriHandler.openUri("file://${state.dataFolderPath}") }.isSuccess
                    if (!opened) {
                        // showSnackbar suspends until the snackbar is dismissed, so it needs a
                        // coroutine; the click callback is not one, hence the scope launch.
                        scope.launch {
                            snackbarHost.showSnackbar("Could not open ${state.dataFolderPath}")
                        }
                    }
                },
                onClearCachePressed = onClearCachePressed,
                onNoticesPressed = onNoticesPressed
            )
        }
        item(key = "session") {
            SessionCard(
                isAuthenticated = isAuthenticated,
                onSignOutPressed = onSignOutPressed,
                onSignInPressed = onSignInPressed,
                appVersion = state.appVersionName,
                sdkVersion = state.sdkVersionName
            )
        }
    }
}
