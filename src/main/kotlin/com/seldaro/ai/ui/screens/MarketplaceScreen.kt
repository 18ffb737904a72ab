/*
 * Shows signed-in users a browsable list of marketplace agents and domain packs, drawn from the
 * service's state flow. The top composable holds the selected kind, the search text, the expanded
 * card, the card with an action in flight and the last action error. A keyed effect asks the
 * service to browse whenever the kind or the text changes, and the screen redraws from whatever
 * state the service publishes. Each listing becomes a card that picks one trailing action and,
 * when expanded, a detail panel summarizing either an agent's tool scope or a pack's tools and
 * scopes. Install and uninstall run on the composition's coroutine scope and feed only their
 * failures back into the screen's error state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.ai.LocalIsAuthenticated
import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.marketplace.MarketplaceKind
import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marketplace — curated library of Agents and Domain Packs.
 *
 * A browse list with an agents/packs filter + search, and an expandable detail
 * panel per listing showing the tool scope (agents) or tool list + scopes
 * (packs) before the user commits to Install.
 *
 * Signed-in users only. Anonymous visitors get a "sign in to browse" empty state.
 */
@Composable
fun MarketplaceScreen(
    service: MarketplaceService,
) {
    // Read before anything else, because anonymous visitors get only the header and the empty
    // state below.
    val isAuthenticated = LocalIsAuthenticated.current
    Column(modifier = Modifier.fillMaxSize().padding(AiSpacing.xl)) {
        PageHeader(
            title = "Marketplace",
            subtitle = "Curated agents and domain packs — installed as files your registries already load",
        )

        if (!isAuthenticated) {
            EmptyStateView(
                title = "Sign in to browse the marketplace",
                description = "Marketplace listings come from your Corvane workspace. Sign in from " +
                    "Account → Sign in, then come back here.",
                icon = Icons.Default.Lock,
            )
            // Leaving the Column lambda early means no state, effect or service call below is set
            // up for anonymous visitors, and the service state is never collected for them.
            return@Column
        }

        // collectAsState recomposes on each new emission; the when block further down checks
        // loading first, then error, then an empty list, then the list itself.
        val state by service.state.collectAsState()
        var kind by remember { mutableStateOf(MarketplaceKind.Agent) }
        var query by remember { mutableStateOf("") }
        // Only one id is held at a time, so expanding a card collapses whichever card was open
        // before; tapping the open card sets it back to null.
        var expandedTemplateId by remember { mutableStateOf<String?>(null) }
        // Set when an install or uninstall starts and reset to null when its coroutine finishes;
        // cards compare it against their own template id to show the loading or hidden state.
        var busyTemplateId by remember { mutableStateOf<String?>(null) }
        var actionError by remember { mutableStateOf<String?>(null) }
        // This scope belongs to the composition, so launched installs and retries are cancelled if
        // the screen leaves it.
        val scope = rememberCoroutineScope()

        /* Debounced reload on filter/search change; a blank query reloads at once. */
        LaunchedEffect(kind, query) {
            // If kind or query changes during the delay, LaunchedEffect cancels this block and
            // starts it again. Typing "abc" quickly therefore sends a single browse for "abc"
            // about 300 ms after the last key, while clearing the box browses without waiting.
            if (query.isNotBlank()) delay(300)
            // Blank or whitespace-only text is sent as null, so "   " browses the same as an empty
            // box.
            service.browse(kind = kind, query = query.ifBlank { null })
        }

        /* Filter bar: agents/packs toggle + search box. */
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Choosing the chip that is already selected leaves kind unchanged, so the keyed
            // effect does not restart.
            FilterChip(
                selected = kind == MarketplaceKind.Agent,
                onClick = { kind = MarketplaceKind.Agent },
                label = { Text("Agents") },
            )
            FilterChip(
                selected = kind == MarketplaceKind.Pack,
                onClick = { kind = MarketplaceKind.Pack },
                label = { Text("Domain packs") },
            )
            // With weights 1 and 2, the spacer and the search field share the width left after the
            // chips in a one-to-two ratio, pushing the field to the right.
            Spacer(Modifier.weight(1f))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(2f),
                singleLine = true,
                textStyle = AiTheme.type.body,
                placeholder = { Text("Search marketplace") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
        }

        Spacer(Modifier.height(AiSpacing.lg))

        // Action errors sit above whichever browse state is showing. They stay until dismissed or
        // until the next install or uninstall clears them.
        actionError?.let {
            ErrorBanner(message = it, onDismiss = { actionError = null })
            Spacer(Modifier.height(AiSpacing.sm))
        }

        when {
            // Loading wins over an error or an empty list, and the !! in the next branch relies on
            // its own null check.
            state.isLoading -> LoadingState(label = "Loading marketplace…")
            // Retry repeats the browse with the current kind and query, skipping the debounce
            // because it does not go through the effect.
            state.error != null -> ErrorBanner(
                message = state.error!!,
                onRetry = { scope.launch { service.browse(kind = kind, query = query.ifBlank { null }) } },
            )
            // The title follows the selected kind only; an active search that matches nothing
            // shows the same text.
            state.listings.isEmpty() -> EmptyStateView(
                title = if (kind == MarketplaceKind.Agent) "No agents published yet" else "No packs published yet",
                description = "Approved marketplace templates will appear here. Curated first-party " +
                    "entries land first; community publishing opens with review.",
                icon = Icons.Default.Storefront,
            )
            else -> {
                /* Browse list — one card per listing; tapping a card expands
                 * its detail panel inline. */
                SectionLabel(if (kind == MarketplaceKind.Agent) "Agents" else "Domain packs")
                Spacer(Modifier.height(AiSpacing.sm))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // Keying by template id keeps item identity stable across reloads, and the
                    // listings must not repeat an id because LazyColumn rejects duplicate keys.
                    items(state.listings, key = { it.template.templateId }) { listing ->
                        MarketplaceListingCard(
                            listing = listing,
                            expanded = expandedTemplateId == listing.template.templateId,
                            busy = busyTemplateId == listing.template.templateId,
                            onToggleExpand = {
                                expandedTemplateId =
                                    if (expandedTemplateId == listing.template.templateId) null
                                    else listing.template.templateId
                            },
                            onInstall = {
                                busyTemplateId = listing.template.templateId
                                actionError = null
                                scope.launch {
                                    // install returns a Result and only its failure is handled
                                    // here; on success the card changes only through what the
                                    // service later publishes in its state.
                                    val result = service.install(listing.template)
                                    // A failure without a message falls back to fixed text.
                                    result.exceptionOrNull()?.let { actionError = it.message ?: "Install failed" }
                                    // Cleared after both success and failure, so the button always
                                    // leaves its loading state once the call returns.
                                    busyTemplateId = null
                                }
                            },
                            onUninstall = {
                                // Uninstall is keyed by the payload id and kind; without a payload
                                // id there is nothing installed to remove.
                                listing.payloadId?.let { payloadId ->
                                    busyTemplateId = listing.template.templateId
                                    actionError = null
                                    scope.launch {
                                        // Uses the listing's own kind rather than the screen's
                                        // selected kind.
                                        val result = service.uninstall(payloadId, listing.kind)
                                        result.exceptionOrNull()?.let { actionError = it.message ?: "Uninstall failed" }
                                        busyTemplateId = null
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One browse-list card: name + trust/review pills + description +
 * version/install-count meta on the left; Install (or Update / disabled
 * Installed indicator) on the right. Tapping the card expands the
 * tool-scope / tool-list detail panel below the header row.
 */
@Composable
private fun MarketplaceListingCard(
    listing: MarketplaceListing,
    expanded: Boolean,
    busy: Boolean,
    onToggleExpand: () -> Unit,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
) {
    // The template supplies the display fields, while install state, versions and payload details
    // come from the listing itself.
    val template = listing.template
    // The whole card toggles expansion on click; the Install and Remove buttons inside carry their
    // own handlers.
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg), onClick = onToggleExpand) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // The name falls back in order: a blank name shows the payload id, and a
                    // missing payload id shows the template id.
                    Text(
                        text = template.name.ifBlank { listing.payloadId ?: template.templateId },
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Built-in templates get an Info pill labelled First-party; all others get a
                    // Neutral Community pill.
                    StatusPill(
                        if (template.isBuiltin) "First-party" else "Community",
                        if (template.isBuiltin) AiStatus.Info else AiStatus.Neutral,
                    )
                    // An approved template shows no review pill. Any other status shows its raw
                    // text: "rejected" in Danger, "submitted" in Warning, and anything else in
                    // Neutral.
                    if (template.reviewStatus != "approved") {
                        StatusPill(
                            template.reviewStatus,
                            when (template.reviewStatus) {
                                "rejected" -> AiStatus.Danger
                                "submitted" -> AiStatus.Warning
                                else -> AiStatus.Neutral
                            },
                        )
                    }
                }
                if (template.description.isNotBlank()) {
                    Text(
                        template.description,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    buildString {
                        // For example, no payload version, 12 installs and payload id "p1" give
                        // "v? · 12 installs · p1"; without a payload id the last part is dropped.
                        append("v${listing.payloadVersion ?: "?"}")
                        append(" · ${template.installCount} installs")
                        listing.payloadId?.let { append(" · $it") }
                    },
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Receives only onInstall, because Remove lives in the expanded detail panel.
            InstallActions(listing = listing, busy = busy, onInstall = onInstall)
        }
        // The detail panel is built only while this card is the expanded one and appears below the
        // header row.
        if (expanded) {
            Spacer(Modifier.height(AiSpacing.md))
            ListingDetail(listing = listing, busy = busy, onUninstall = onUninstall)
        }
    }
}

/** The single trailing action(s) on a card — mutually exclusive states. */
@Composable
private fun InstallActions(
    listing: MarketplaceListing,
    busy: Boolean,
    onInstall: () -> Unit,
) {
    // The order of cases decides the outcome. An invalid payload or a clash with a built-in hides
    // every button, and a listing that is both installed and has an update shows Update rather
    // than Installed.
    when {
        listing.payloadError != null ->
            StatusPill("Invalid payload", AiStatus.Danger)
        listing.collidesWithBuiltin ->
            StatusPill("Conflicts with built-in", AiStatus.Warning)
        listing.updateAvailable ->
            PrimaryButton(
                text = "Update",
                onClick = onInstall,
                loading = busy,
                size = AiButtonSize.Compact,
            )
        // Installed is only an indicator: a disabled ghost button with an empty click handler.
        listing.isInstalled ->
            GhostButton(text = "Installed", onClick = {}, enabled = false, size = AiButtonSize.Compact)
        else ->
            PrimaryButton(
                text = "Install",
                onClick = onInstall,
                loading = busy,
                size = AiButtonSize.Compact,
            )
    }
}

/**
 * Expanded detail panel — tool scope for agents (rendered from the payload's
 * [com.seldaro.ai.agent.ToolScope]), tool list + required scopes for packs,
 * plus the installed version and a Remove action when installed.
 */
@Composable
private fun ListingDetail(
    listing: MarketplaceListing,
    busy: Boolean,
    onUninstall: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        when {
            // A payload error replaces both summaries, and an agent definition is checked before a
            // pack manifest, so at most one summary is shown; if none of the three is present,
            // only the version and Remove rows can appear.
            listing.payloadError != null ->
                ErrorBanner(
                    message = "Payload could not be read: ${listing.payloadError}",
                    status = AiStatus.Warning,
                )
            listing.agentDefinition != null -> AgentScopeSummary(listing.agentDefinition)
            listing.packManifest != null -> PackToolSummary(listing.packManifest)
        }
        // Shown only when an installed version is present, in monospace.
        listing.installedVersion?.let {
            KeyValueRow(key = "Installed version", value = it, mono = true)
        }
        // Remove is hidden while this card has an action in flight, so a second uninstall cannot
        // be started from it until busy clears.
        if (listing.isInstalled && !busy) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                GhostButton(text = "Remove", onClick = onUninstall, size = AiButtonSize.Compact)
            }
        }
    }
}

/** Tool-scope summary for an [AgentDefinition] — what this agent is allowed to do. */
@Composable
private fun AgentScopeSummary(definition: AgentDefinition) {
    // The category row and the tool scope rows below all read from this one definition.
    val scope = definition.toolScope
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("Tool scope")
        KeyValueRow(key = "Category", value = definition.category)
        val allowed = scope.allowedTools
        // A null allowed list means all runtime tools; an empty list shows "0 allowed" rather than
        // the all-tools text.
        KeyValueRow(
            key = "Tools",
            value = allowed?.let { "${it.size} allowed" } ?: "All runtime tools (staging still applies)",
        )
        // The names are listed only when the list is non-empty, for example "read, search" under
        // "2 allowed".
        allowed?.takeIf { it.isNotEmpty() }?.let {
            Text(
                it.joinToString(", "),
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
            )
        }
        // Allowed execution uses the warning colour and denied uses the success colour.
        KeyValueRow(
            key = "Execute commands",
            value = if (scope.allowExec) "Allowed" else "Denied",
            valueColor = if (scope.allowExec) AiTheme.colors.warning.fg else AiTheme.colors.success.fg,
        )
        val writeGlobs = scope.writePathGlobs
        // Null globs show the staged-review default in plain text; real globs are joined with
        // commas and shown in monospace.
        KeyValueRow(
            key = "Write scope",
            value = writeGlobs?.joinToString(", ") ?: "Staged review (default)",
            mono = writeGlobs != null,
        )
    }
}

/** Tool list + required scopes for a [DomainPackManifest] — what this pack enables. */
@Composable
private fun PackToolSummary(manifest: DomainPackManifest) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("Tools & scopes")
        KeyValueRow(key = "Domain", value = manifest.domain)
        if (manifest.requiredScopes.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // At most the first six scopes become pills, and a scope whose name starts with
                // "WRITE" gets the Warning status.
                manifest.requiredScopes.take(6).forEach { scopeName ->
                    StatusPill(
                        scopeName,
                        if (scopeName.startsWith("WRITE")) AiStatus.Warning else AiStatus.Neutral,
                    )
                }
            }
        }
        // Each tool becomes one truncated line. For example, tool "lookup" with scope "READ_X"
        // that is not read-only renders "lookup — READ_X · mutating (approval-gated)".
        manifest.tools.forEach { tool ->
            Text(
                text = buildString {
                    append(tool.name)
                    tool.requiredScope?.let { append(" — $it") }
                    if (!tool.readOnly) append(" · mutating (approval-gated)")
                },
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null or empty agents list hides the row; otherwise the names are joined with commas.
        manifest.agents?.takeIf { it.isNotEmpty() }?.let {
            KeyValueRow(key = "Works with", value = it.joinToString(", "))
        }
    }
}
