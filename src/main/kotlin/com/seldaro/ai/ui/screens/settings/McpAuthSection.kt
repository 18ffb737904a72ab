/*
 * Renders the settings sections for MCP access and local server status. McpAuthSection reads three
 * state flows from SettingsViewModel and asks it once to refresh credential state when the section
 * enters composition. Its buttons call view-model methods, and the view model is expected to
 * update those flows in turn. McpAuthUnavailableCard is a fixed fallback card with a button that
 * opens a download page. HttpServerSection watches a ServerHealthRegistry snapshot and draws one
 * status row per server through ServerStatusRow.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel
import org.koin.compose.koinInject

/**
 * Shows the MCP bearer token used by external clients, with a rotate action, and a banner for a
 * legacy shared credential when one is present.
 */
@Composable
fun McpAuthSection(vm: SettingsViewModel, modifier: Modifier = Modifier) {
    // Each collectAsState recomposes the section when the view model emits, so after a revoke or
    // rotate the token text and banner change only through these flows, never through local state.
    val mcpToken by vm.mcpBearerToken.collectAsState()
    val legacyBanner by vm.legacyCredentialBanner.collectAsState()
    val sharedRevoked by vm.sharedBearerRevoked.collectAsState()

    // Re-read the credential state each time this section enters composition.
    LaunchedEffect(Unit) { vm.refreshMcpCredentialState() }

    // The value is copied to a local val because a delegated property can't be smart-cast, and the
    // null check then lets banner.message be read without !!.
    val banner = legacyBanner
    // The banner column comes before the card and gets the same caller modifier, so any padding or
    // sizing the caller passes applies to both.
    if (banner != null) {
        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // An expired banner uses Danger, and any other banner shows as Warning.
            ErrorBanner(
                message = banner.message,
                status = if (banner.expired) AiStatus.Danger else AiStatus.Warning,
            )
            // The log line runs right after the call returns, so it records that the revoke was
            // requested, not that it succeeded.
            SecondaryButton(
                "Revoke shared token",
                onClick = {
                    vm.revokeLegacyMcpCredential()
                    Logger.i("SettingsScreen", "Revoked the legacy shared MCP bearer token")
                },
                size = AiButtonSize.Compact,
            )
        }
    }

    PanelCard(
        title = "Bearer Token",
        modifier = modifier.fillMaxWidth(),
        titleTrailing = {
            SecondaryButton(
                "Rotate",
                onClick = {
                    vm.regenerateMcpToken()
                    Logger.i("SettingsScreen", "Rotated MCP bearer token")
                },
                size = AiButtonSize.Compact,
                leadingIcon = Icons.Default.Refresh,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "Used to authenticate external MCP clients (Claude Desktop, Cursor, VS Code). Add this token as the Authorization header: Bearer <token>",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // Branch order matters because a present token always wins, so the revoked note shows
            // only when the token is null and sharedRevoked is true, and a null token with
            // sharedRevoked false gives the red no-token text.
            when {
                // The !! is needed because mcpToken is a delegated property, so the branch
                // condition does not smart-cast it.
                mcpToken != null -> CopyableField(mcpToken!!)
                sharedRevoked ->
                    Text(
                        "Revoked. It authenticates nothing, and it is not re-created when the app restarts. Give each client its own credential in Settings \u2192 MCP Clients, or press Rotate only if you deliberately want a shared token back.",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                else ->
                    Text(
                        "No token generated yet. Launch the desktop app to auto-generate one.",
                        color = AiTheme.colors.danger.fg,
                        style = AiTheme.type.caption,
                    )
            }
        }
    }
}

@Composable
fun McpAuthUnavailableCard(modifier: Modifier = Modifier) {
    // The handler is read here during composition because CompositionLocals can't be read inside
    // the onClick lambda.
    val uriHandler = LocalUriHandler.current
    PanelCard(title = "Not available on this platform", modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    Icons.Default.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AiTheme.colors.textTertiary,
                )
                Text(
                    "The MCP server (localhost:19281) runs in the Acme AI desktop app. Install it to generate and manage a bearer token for external MCP clients (Claude Desktop, Cursor, VS Code).",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
            }
            GhostButton(
                "Download the desktop app",
                onClick = { uriHandler.openUri("https://ai.acme.example/download/") },
                size = AiButtonSize.Compact,
            )
        }
    }
}

@Composable
fun HttpServerSection(
    modifier: Modifier = Modifier,
    health: ServerHealthRegistry = koinInject(),
) {
    // The health parameter defaults to the Koin-provided registry, and a caller such as a preview
    // can pass its own.
    val snapshot by health.snapshot.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The port number is only a label that the row displays, and nothing here connects to
            // it.
            ServerStatusRow("VS Code Extension API", 19280, snapshot.localApiServer)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            ServerStatusRow("MCP SSE Server", 19281, snapshot.mcpServer)
        }
    }
}

@Composable
private fun ServerStatusRow(name: String, port: Int, state: ServerState) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the name column the leftover width, which pushes the status pill to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
            Text("Port $port", color = AiTheme.colors.textTertiary, style = AiTheme.type.codeSmall)
        }
        // The when has no else branch, so every ServerState value needs its own case here, and
        // only Running and Starting pulse.
        val (status, pulse) = when (state) {
            ServerState.Running -> AiStatus.Success to true
            ServerState.Starting -> AiStatus.Warning to true
            ServerState.Failed -> AiStatus.Danger to false
            ServerState.Unavailable -> AiStatus.Neutral to false
        }
        // The pill label is the state's own name as declared, such as Running, so renaming a state
        // changes the text the user sees.
        StatusPill(state.name, status, pulse = pulse)
    }
}
