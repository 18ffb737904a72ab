/*
 * Converts the app appearance setting to and from its stored string form, and declares the account
 * screen. The screen builds a Scaffold with a top bar and a snackbar host, then passes every
 * callback, plus the shared snackbar host, coroutine scope and URI handler, down to
 * AccountContent. Nullable callbacks are replaced by no-op lambdas before they are passed on. A
 * null state leaves the Scaffold body empty.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler

const val APPEARANCE_STORAGE_KEY = "app_appearance"

const val AUTO_REINDEX_PREF_KEY = "auto_reindex_enabled"

private const val DEFAULT_DATA_FOLDER = "~/.seldaro-ai/"

/**
 * These strings must stay in step with appAppearanceFromKey so that a stored value round-trips.
 * Dark gives "dark", which parses back to Dark. Light gives "light", which reaches the else branch
 * and still yields Light.
 */
val AppAppearance.storageKey: String
    get() = when (this) {
        AppAppearance.Light -> "light"
        AppAppearance.Dark -> "dark"
        AppAppearance.System -> "system"
    }

// Unknown or missing keys fall back to the light appearance.
fun appAppearanceFromKey(key: String?): AppAppearance = when (key) {
    "dark" -> AppAppearance.Dark
    "system" -> AppAppearance.System
    else -> AppAppearance.Light
}

@Composable
fun AccountScreen(
    appearance: AppAppearance,
    onAppearanceChange: (AppAppearance) -> Unit,
    onBack: () -> Unit,
    onSwitchWorkspacePressed: (() -> Unit)? = {},
    onCreateWorkspacePressed: (() -> Unit)? = {},
    onClearCachePressed: (() -> Unit)? = {},
    onNoticesPressed: (() -> Unit)? = {},
    onSignOutPressed: (() -> Unit)? = {},
    onSignInPressed: (() -> Unit)? = {},
    isAuthenticated: Boolean = false,
    state: AccountScreenState? = rememberAccountScreenState()
) {
    // Remembered so the same host survives recomposition. It is shared between the Scaffold's
    // snackbar slot and AccountContent, so messages the content shows appear in that slot.
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    Scaffold(
        topBar = { AccountTopBar(onBack) },
        snackbarHost = { AccountSnackbar(snackbarHost) }
    ) { paddingValues ->
        AccountContent(
            state = state ?: return@Scaffold,
            onSwitchWorkspacePressed = onSwitchWorkspacePressed ?: {},
            onCreateWorkspacePressed = onCreateWorkspacePressed ?: {},
            onClearCachePressed = onClearCachePressed ?: {},
            onNoticesPressed = onNoticesPressed ?: {},
            onSignOutPressed = onSignOutPressed ?: {},
            onSignInPressed = onSignInPressed ?: {},
            appearance = appearance,
            onAppearanceChange = onAppearanceChange,
            uriHandler = uriHandler,
            scope = scope,
            isAuthenticated = isAuthenticated,
            snackbarHost = snackbarHost,
            padding = paddingValues
        )
    }
}
