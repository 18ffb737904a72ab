/*
 * Shows the gateway's model catalogue from GatewayCatalogService's state flow and sends switch
 * changes back through the service. The screen refreshes once when first shown, then picks what to
 * draw from state.access: a locked empty state, a banner or spinner while access is unknown, or
 * the model list once granted. A switch tap never calls the service directly. It stores a pending
 * toggle, and only the dialog's confirm button launches upsert or disable. Failures of those calls
 * land in a local actionError, kept apart from the service's own error.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.admin.CatalogAccess
import com.seldaro.ai.admin.GatewayCatalogException
import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.admin.UpsertGatewayModelRequest
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

/**
 * The platform admin's model catalogue on the AI gateway: refresh the list, and switch a model on
 * (an upsert of the model with enabled set) or off (the disable call), each after a confirmation.
 * Who may see it follows the server's answer, held in the service's [CatalogAccess].
 */
@Composable
fun GatewayCatalogScreen(catalog: GatewayCatalogService) {
    val state by catalog.state.collectAsState()
    val scope = rememberCoroutineScope()
    // A non-null toggle holds the model and target value the user picked, and it also keeps the
    // confirmation dialog open.
    var toggle by remember { mutableStateOf<PendingToggle?>(null) }
    // Errors from enable and disable live here rather than in the service state, so the banner's
    // dismiss can clear them.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Keying the effect on Unit runs the first refresh once, when the screen enters composition,
    // not on every recomposition. Later refreshes come only from the buttons.
    LaunchedEffect(Unit) { catalog.refresh() }

    Column(Modifier.fillMaxSize().padding(AiSpacing.xl)) {
        PageHeader(
            title = "Model Catalog",
            subtitle = "The models the AI gateway routes to",
            actions = {
                GhostButton("Refresh", onClick = { scope.launch { catalog.refresh() } }, leadingIcon = Icons.Default.Refresh, loading = state.loading)
            },
        )
        when (state.access) {
            CatalogAccess.SignedOut -> EmptyStateView(
                title = "Sign in as a platform admin",
                description = GatewayCatalogException.NotSignedIn().message,
                icon = Icons.Default.Lock,
            )
            CatalogAccess.Forbidden -> EmptyStateView(
                title = "Platform admins only",
                description = GatewayCatalogException.RequiresPlatformAdmin().message,
                icon = Icons.Default.Lock,
            )
            // While access is still unknown, an error offers a retry that calls refresh again.
            // With no error yet, the screen shows a loading spinner instead.
            CatalogAccess.Unknown -> state.error?.let {
                ErrorBanner(it, onRetry = { scope.launch { catalog.refresh() } })
            } ?: LoadingState(label = "Loading the catalog…")
            CatalogAccess.Granted -> {
                (actionError ?: state.error)?.let {
                    ErrorBanner(it, onDismiss = { actionError = null })
                    Spacer(Modifier.height(AiSpacing.sm))
                }
                if (state.models.isEmpty()) {
                    EmptyStateView(title = "No models in the catalog", icon = Icons.Default.Tune)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Items are keyed by modelId, so ids must be unique in the list for Compose to
                    // track each card across refreshes.
                    items(state.models, key = { it.modelId }) { model ->
                        PanelCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                                Column(Modifier.weight(1f)) {
                                    // A blank displayName falls back to the modelId, so every card
                                    // has a title.
                                    Text(model.displayName.ifBlank { model.modelId }, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                                    Text(
                                        "${model.modelId} · ${model.vendor} · ${model.contextWindowTokens} tokens",
                                        style = AiTheme.type.codeSmall,
                                        color = AiTheme.colors.textSecondary,
                                    )
                                }
                                if (model.supportsTools) StatusPill("tools", AiStatus.Info)
                                if (model.supportsVision) StatusPill("vision", AiStatus.Info)
                                StatusPill(if (model.enabled) "Enabled" else "Disabled", if (model.enabled) AiStatus.Success else AiStatus.Neutral)
                                // The switch is driven by model.enabled, and its change handler
                                // only records a PendingToggle. The switch therefore keeps its old
                                // position until the service state reports a new value.
                                Switch(model.enabled, { on -> toggle = PendingToggle(model, on) })
                            }
                        }
                    }
                }
            }
        }
    }

    toggle?.let { pending ->
        val verb = if (pending.target) "Enable" else "Disable"
        // Confirm clears toggle and actionError before launching the call, so the dialog closes at
        // once and an old error is gone while the request runs.
        AlertDialog(
            onDismissRequest = { toggle = null },
            title = { Text("$verb ${pending.model.modelId}?", style = AiTheme.type.title) },
            text = {
                Text(
                    if (pending.target) "The gateway will route requests to this model." else "The gateway will stop routing requests to this model.",
                    style = AiTheme.type.body,
                )
            },
            confirmButton = {
                PrimaryButton(verb, size = AiButtonSize.Compact, onClick = {
                    toggle = null
                    actionError = null
                    scope.launch {
                        // Enabling is sent as a full upsert built from the model through
                        // EditorSeed, with enabled forced to true. Context window text that does
                        // not parse as an Int is sent as 0.
                        val result = if (pending.target) {
                            val seed = EditorSeed.from(pending.model)
                            catalog.upsert(
                                UpsertGatewayModelRequest(
                                    modelId = seed.modelId,
                                    displayName = seed.displayName,
                                    vendor = seed.vendor,
                                    contextWindowTokens = seed.contextWindowTokens.toIntOrNull() ?: 0,
                                    supportsTools = seed.supportsTools,
                                    supportsVision = seed.supportsVision,
                                    enabled = true,
                                ),
                            )
                        } else {
                            // Disabling sends only the modelId.
                            catalog.disable(pending.model.modelId)
                        }
                        // Both branches yield a Result. On failure its message becomes
                        // actionError, or "Enable failed" or "Disable failed" when the exception
                        // has no message. On success actionError stays cleared.
                        result.exceptionOrNull()?.let { actionError = it.message ?: "$verb failed" }
                    }
                })
            },
            dismissButton = { GhostButton("Cancel", onClick = { toggle = null }) },
        )
    }
}
