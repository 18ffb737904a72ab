/*
 * Builds the account screen as a scrolling list of five cards: appearance, workspace, privacy,
 * data and session. rememberAccountScreenState resolves dependencies through Koin and bundles them
 * into one AccountScreenState. AccountContent passes that state down to the cards, which read its
 * flows and call its callbacks. Each user action is either handled here, through confirmation
 * dialogs, snackbars or opening a folder, or forwarded through the on-pressed lambdas the caller
 * supplies. For card messages to appear, the SnackbarHostState given to AccountSnackbar must be
 * the same one passed to AccountContent.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.settings.TelemetryToggle
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.business.feature.business.repository.BusinessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
internal fun rememberAccountScreenState(): AccountScreenState {
    // Dependencies are resolved from the Koin container during composition. The view model comes
    // from koinViewModel, so it is shared with any other caller in the same ViewModel store owner.
    val businessRepository: BusinessRepository = koinInject()
    val telemetry: Telemetry = koinInject()
    val settings: Settings = koinInject()
    val appViewModel: AppViewModel = koinViewModel()

    // Rebuilt only when one of the injected dependencies changes.
    return remember(businessRepository, telemetry, settings, appViewModel) {
        // Bundles several values into one state object: the repository's business flow, telemetry,
        // the view model's auto-reindex flow, a home-relative data folder path, the two version
        // constants and settings. The trailing lambda forwards every auto-reindex toggle to the
        // view model, so the switch changes only after the view model's flow emits the new value.
        AccountScreenState(
            businessRepository.myBusiness,
            telemetry,
            appViewModel.autoReindexEnabled,
            "~/.seldaro-ai/",
            SeldaroAiIdentity.VERSION_NAME,
            SeldaroAiIdentity.SDK_VERSION,
            settings,
        ) { enabled ->
            appViewModel.setAutoReindexEnabled(enabled)
        }
    }
}

/**
 * Holds no selection of its own. A tap only reports the chosen mode through onSelect, and the
 * radio buttons move only when the caller passes a new `selected` value back in.
 */
@Composable
private fun AppearanceCard(
    selected: AppAppearance,
    onSelect: (AppAppearance) -> Unit,
) {
    SectionCard {
        appearanceCardContent(selected, onSelect)
    }
}

/**
 * The row and its RadioButton share the same onClick, so tapping either the label or the button
 * reports the option. The `selected` flag is display-only and comes from the caller.
 */
@Composable
private fun AppearanceOption(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AiTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.size(AiSpacing.sm))
        Text(label, color = colors.textPrimary, style = AiTheme.type.body)
    }
}

@Composable
private fun WorkspaceCard(
    state: AccountScreenState,
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
) {
    // The no-argument collectAsState only exists for a StateFlow, so myBusiness always has a
    // current value. Each emission recomposes this card with the new workspace.
    val business by state.myBusiness.collectAsState()
    SectionCard {
        workspaceCardContent(
            onSwitchWorkspacePressed = onSwitchWorkspacePressed,
            onCreateWorkspacePressed = onCreateWorkspacePressed,
            business = business,
        )
    }
}

@Composable
private fun PrivacyCard(state: AccountScreenState, snackbarHost: SnackbarHostState) {
    // Thin wrapper that places the privacy content inside the shared card frame. All of the toggle
    // logic lives in PrivacyCardContent.
    SectionCard {
        PrivacyCardContent(state = state, snackbarHost = snackbarHost)
    }
}

// Privacy setting shown without a toggle; its status is always "Off".
@Composable
private fun ReadOnlyPrivacyRow(label: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Info, null,
            tint = AiTheme.colors.textSecondary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(10.dp))
        // The weight(1f) column takes all remaining width, which pins the "Off" label to the row's
        // end edge whatever the description's length.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
        Text("Off", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
    }
}

@Composable
private fun LineageLinkRow(
    label: String,
    url: String,
    uriHandler: UriHandler,
) {
    // The whole row is the click target, not just the icon or text, so any tap in the row's width
    // tries to open the URL.
    Row(
        // Failures to open the link are ignored.
        modifier = Modifier.fillMaxWidth().clickable { runCatching { uriHandler.openUri(url) } }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AiTheme.colors.accent,
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.accent,
        )
    }
}



/**
 * Shared frame for all five cards on this screen: full width with 20dp inner padding. Changing it
 * here restyles every card at once.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        content()
    }
}

@Composable
private fun SectionTitle(label: String) {
    // Thin wrapper so every card title goes through one call site.
    SectionLabel(text = label)
}

/**
 * TopAppBar is still marked experimental in Material3, which is why the opt-in is needed. The back
 * button only calls onBack and performs no navigation itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("Profile") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}

@Composable
internal fun AccountSnackbar(snackbarHost: SnackbarHostState) {
    // This host renders the snackbars that the data and privacy cards launch on the shared
    // SnackbarHostState.
    SnackbarHost(hostState = snackbarHost)
}

@Composable
internal fun AccountContent(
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
    // The caller's padding is applied outside the list. The contentPadding is applied inside the
    // scrolling area, so the first and last cards keep their spacing even when scrolled to the
    // edge.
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
        // Stable string keys tie each card's remembered state to its item. Examples are the
        // clear-cache and sign-out dialog flags, which stay attached to the right card across
        // recompositions.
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
                    val folderPath = if (state.dataFolderPath.startsWith("~")) {
                        // A leading "~" is expanded by hand because file URIs do not expand it.
                        // For example, "~/.seldaro-ai/" with user.home "/home/u" becomes
                        // "/home/u/.seldaro-ai/".
                        System.getProperty("user.home") + state.dataFolderPath.removePrefix("~")
                    } else {
                        state.dataFolderPath
                    }
                    val opened = runCatching { uriHandler.openUri("file://$folderPath") }.isSuccess
                    if (!opened) {
                        // showSnackbar suspends, so it needs a coroutine; the caller's scope is
                        // used here. The message shows the unexpanded path stored in the state,
                        // not the expanded one.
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
            // The sign-in or sign-out choice comes from the isAuthenticated parameter, not from
            // the state object. The caller must recompose this screen when the session changes.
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

// Content of the appearance card: a title followed by one option per appearance mode.
@Composable
private fun appearanceCardContent(selected: AppAppearance, onSelect: (AppAppearance) -> Unit) {
    // Each option tests `selected` with an `is` check against its own AppAppearance case and
    // reports that same case when tapped.
    SectionTitle("Appearance")
    Spacer(Modifier.height(AiSpacing.md))
    AppearanceOption("Light", selected is AppAppearance.Light, { onSelect(AppAppearance.Light) })
    AppearanceOption("Dark", selected is AppAppearance.Dark, { onSelect(AppAppearance.Dark) })
    AppearanceOption("Follow system", selected is AppAppearance.System, { onSelect(AppAppearance.System) })
}

// Content of the workspace card: the current workspace name and the switch/create actions.
@Composable
private fun workspaceCardContent(
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
    business: Business?,
) {
    SectionTitle("Workspace")
    Spacer(Modifier.height(AiSpacing.sm))
    // A null business or a null name becomes "" through orEmpty. A blank name such as "  " then
    // falls through ifBlank, so both cases show "No workspace selected".
    Text(
        text = business?.name.orEmpty().ifBlank { "No workspace selected" },
        color = AiTheme.colors.textPrimary,
        style = AiTheme.type.bodyStrong,
    )
    Spacer(Modifier.height(AiSpacing.md))
    SecondaryButton(
        "Switch workspace",
        onSwitchWorkspacePressed,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = Icons.Default.SwapHoriz,
    )
    Spacer(Modifier.height(AiSpacing.sm))
    SecondaryButton(
        "Create new workspace",
        onCreateWorkspacePressed,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = Icons.Default.Add,
    )
}

/**
 * Writes the new value through TelemetryToggle only. The switch is not updated here; it follows
 * TelemetryToggle.enabledFlow once that flow emits.
 */
private fun telemetryToggled(telemetry: Telemetry, on: Boolean) {
    TelemetryToggle.set(telemetry, on)
}

// Applies the auto re-index setting and confirms the change in a snackbar.
private fun autoReindexToggled(
    state: AccountScreenState,
    coScope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    on: Boolean,
) {
    // The callback runs first, before any message is queued. With the state from
    // rememberAccountScreenState, it forwards to the view model's setAutoReindexEnabled.
    state.onAutoReindexChange(on)
    coScope.launch {
        // The message reflects the value the user requested, not a confirmed result read back from
        // the flow.
        snackbarHost.showSnackbar(if (on) "Auto re-index enabled" else "Auto re-index disabled")
    }
}

/**
 * The Privacy card content. Collects the telemetry and auto-reindex toggle states itself,
 * and falls back to a read-only row when telemetry is unavailable.
 */
@Composable
private fun PrivacyCardContent(state: AccountScreenState, snackbarHost: SnackbarHostState) {
    SectionTitle("Privacy")
    Spacer(Modifier.height(AiSpacing.md))
    // Copying the property to a local lets the null check carry into the branch, so `telemetry` is
    // non-null inside it.
    val telemetry = state.telemetry
    if (telemetry != null) {
        // Shown only when a Telemetry instance exists; otherwise the read-only row below takes its
        // place. The switch value round-trips: a toggle writes through telemetryToggled, and this
        // collected flow drives `checked`.
        val telemetryOn by TelemetryToggle.enabledFlow(telemetry).collectAsState()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Anonymous telemetry",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                Text(
                    text = "Event names + a random install ID. No code, paths, or filenames.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
            }
            Switch(
                checked = telemetryOn,
                onCheckedChange = { telemetryToggled(telemetry, it) },
            )
        }
    } else {
        ReadOnlyPrivacyRow(
            label = "Anonymous telemetry",
            description = "Configure in ~/.seldaro-ai/telemetry.json",
        )
    }

    Spacer(Modifier.height(AiSpacing.md))
    HorizontalDivider(color = AiTheme.colors.borderSubtle)
    Spacer(Modifier.height(AiSpacing.md))

    // Auto-reindex toggle.
    val autoReindexOn by state.autoReindexEnabled.collectAsState()
    // This scope is cancelled when the privacy content leaves composition, which also cancels any
    // snackbar it launched that is still showing.
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Auto-reindex on file change",
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            Text(
                text = "Watches your indexed folders and reindexes after 30s of quiet.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        Switch(
            checked = autoReindexOn,
            onCheckedChange = { autoReindexToggled(state, scope, snackbarHost, it) },
        )
    }
}

@Composable
private fun DataCard(
    onOpenDataFolder: () -> Unit,
    onClearCachePressed: () -> Unit,
    onNoticesPressed: () -> Unit,
) {
    // Dialog visibility lives here, so onClearCachePressed runs only from the dialog's Clear
    // button. Dismissing the dialog or pressing Cancel only resets the flag.
    var confirmClearCache by remember { mutableStateOf(false) }

    SectionCard {
        // --- Open data folder --------------------------------------------
        DataActionRow(
            icon = Icons.Default.FolderOpen,
            label = "Open data folder",
            onClick = onOpenDataFolder,
        )

        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "Where the model files and local key live on this device. You can sync, " +
                "back up, or delete this folder yourself.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )

        // --- Clear cache + confirm dialog --------------------------------
        Spacer(Modifier.height(AiSpacing.md))
        // Tapping this row only opens the confirmation dialog; the clear itself waits for the
        // dialog's Clear button.
        DataActionRow(
            icon = Icons.Default.DeleteSweep,
            label = "Clear local cache",
            onClick = { confirmClearCache = true },
            destructive = true,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "Removes downloaded model files from this device. Your API key and cloud-account state are not affected.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )

        // --- Licenses ----------------------------------------------------
        Spacer(Modifier.height(AiSpacing.md))
        DataActionRow(
            icon = Icons.Default.Description,
            label = "Open-source notices",
            onClick = onNoticesPressed,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "Licenses for SDKs, dependencies, and bundled assets compiled into Nimbra AI.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
    }

    // AlertDialog draws in its own window, so placing it after the card does not change the card's
    // layout. The flag is cleared before the callback runs, so the dialog closes whatever the
    // callback does.
    if (confirmClearCache) {
        AlertDialog(
            onDismissRequest = { confirmClearCache = false },
            confirmButton = {
                DangerButton(
                    text = "Clear",
                    onClick = {
                        confirmClearCache = false
                        onClearCachePressed()
                    },
                )
            },
            dismissButton = {
                GhostButton(
                    text = "Cancel",
                    onClick = { confirmClearCache = false },
                )
            },
            icon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
            title = { Text("Clear local cache?") },
            text = {
                Text(
                    "Downloaded model files will be removed. You can re-download them anytime.",
                )
            },
        )
    }
}

/**
 * `destructive` selects a DangerButton instead of a SecondaryButton. Icon, label, click and full
 * width are passed the same way in both branches.
 */
@Composable
private fun DataActionRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    if (destructive) {
        DangerButton(
            text = label,
            onClick = onClick,
            leadingIcon = icon,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        SecondaryButton(
            text = label,
            onClick = onClick,
            leadingIcon = icon,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SessionCard(
    isAuthenticated: Boolean,
    onSignOutPressed: () -> Unit,
    onSignInPressed: () -> Unit,
    appVersion: String,
    sdkVersion: String,
) {
    SectionCard {
        SectionTitle("Session")
        Spacer(Modifier.height(AiSpacing.md))

        if (isAuthenticated) {
            // This flag is remembered only inside the signed-in branch. If the session ends, the
            // flag leaves composition and starts again as false on the next sign-in.
            var confirmSignOut by remember { mutableStateOf(false) }
            DangerButton(
                text = "Sign out",
                onClick = { confirmSignOut = true },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = Icons.Filled.Logout,
            )
            // Sign-out asks for confirmation before it runs.
            if (confirmSignOut) {
                AlertDialog(
                    onDismissRequest = { confirmSignOut = false },
                    confirmButton = {
                        DangerButton(
                            text = "Sign out",
                            onClick = {
                                confirmSignOut = false
                                onSignOutPressed()
                            },
                        )
                    },
                    dismissButton = {
                        GhostButton(text = "Cancel", onClick = { confirmSignOut = false })
                    },
                    title = { Text("Sign out?") },
                    text = {
                        Text("Your cloud-synced conversations stay on the server.")
                    },
                    icon = { Icon(Icons.Filled.Logout, contentDescription = null) },
                )
            }
        } else {
            // Unlike sign-out, sign-in needs no confirmation, so onSignInPressed runs on the first
            // tap.
            PrimaryButton(
                text = "Sign in to Seldaro",
                onClick = onSignInPressed,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(AiSpacing.md))
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
        Spacer(Modifier.height(AiSpacing.md))
        // For example, appVersion "1.2" and sdkVersion "3.4" render as "… v1.2 · SDK 3.4" after
        // the product name.
        Text(
            text = "Seldaro AI v$appVersion · SDK $sdkVersion",
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption,
        )
        Spacer(Modifier.height(AiSpacing.sm))
        SeldaroModelLineageBlock()
    }
}

/** Describes the models behind Seldaro AI and Seldaro AI+. */
@Composable
private fun SeldaroModelLineageBlock() {
    val c = AiTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Seldaro AI runs entirely on-device on the bundled Gemma model — it doesn't send " +
                "your prompts anywhere.",
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = "Seldaro AI+ (cloud chat with images, files, code + voice) is powered by OpenAI.",
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
    }
}
