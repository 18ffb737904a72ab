/*
 * Shows which AI desktop clients are installed, whether the local MCP server is already registered
 * in each, and lets the user register it with one button per client. IntegrationsScreen holds the
 * screen's state: scan results, loading flag, error text, last scan time and the set of clients
 * with a registration in flight. It scans once when it first appears and again on each Re-scan or
 * Retry. onAdd writes a client's config through the writer and then probes again, so that client's
 * card switches to Connected. ClientCard, MissingCard and ClientGlyph hold no state and draw only
 * from the AIClientStatus they are given.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.AIClientStatus
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Log tag used when a scan throws.
 */
private const val TAG = "IntegrationsScreen"

/**
 * Returns early with a notice on platforms without an MCP server. Callers may pass capabilities
 * themselves; otherwise Koin supplies them.
 */
@Composable
internal fun IntegrationsScreen(
    credentialStorage: CredentialStorage,
    modifier: Modifier = Modifier,
    capabilities: PlatformCapabilities = koinInject(),
) {
    // Without a local MCP server there is nothing to register; show a notice instead.
    if (!capabilities.hasMcpServer) {
        DesktopOnlyNotice(
            title = "Integrations",
            message = "Registering Seldaro AI's MCP server into Claude Desktop, Cursor, VS Code, Zed, or Windsurf requires the local MCP server and local filesystem access the desktop app has. Install it to auto-detect and one-click connect your AI tools.",
            modifier = modifier,
        )
        return
    }
    // The detector and writer are resolved only after the capability check, so the notice path
    // never asks Koin for them.
    val detector = koinInject<AIClientDetector>()
    val writer = koinInject<AIClientConfigWriter>()
    val scope = rememberCoroutineScope()
    // The token is read once, when this composable enters composition. If it is null or blank
    // then, every Add button stays disabled until the screen leaves composition and is shown
    // again.
    val bearerToken = remember { credentialStorage.getMcpBearerToken() }
    // Endpoint of the local MCP server that gets written into each client's config.
    val mcpUrl = "http://localhost:19281/"
    // Passed unchanged to every register call, along with the token and URL.
    val exePath = remember { executablePath() }

    // Holds every probed client, installed or not; the list view splits it by installed later.
    var statuses by remember { mutableStateOf<List<AIClientStatus>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorBanner by remember { mutableStateOf<String?>(null) }
    // Epoch millis of the last successful scan. It stays null until the first success, and a
    // failed scan leaves the previous value in place.
    var lastScanAt by remember { mutableStateOf<Long?>(null) }
    // Kept as a plain MutableState so the add lambda can read and replace .value. Each change
    // builds a new immutable set, which lets Compose see the update and lets several clients be
    // busy at once without clearing each other.
    val busyClients = remember { mutableStateOf<Set<String>>(emptySet()) }
    val snackbar = remember { SnackbarHostState() }

    // Clears any old banner before probing. On failure, statuses keeps its previous list, so cards
    // already on screen stay visible next to the error. The finally block resets loading whether
    // the probe succeeds or throws.
    suspend fun refreshAll() {
        loading = true
        errorBanner = null
        try {
            statuses = detector.detectAll()
            lastScanAt = Clock.System.now().toEpochMilliseconds()
        } catch (t: Throwable) {
            Logger.e(TAG, "detectAll() threw", t)
            errorBanner = "Couldn't probe AI clients: ${t.message ?: "unknown error"}"
        } finally {
            loading = false
        }
    }

    // Keyed on Unit, so the first scan runs once per entry into composition and is cancelled if
    // the screen leaves.
    LaunchedEffect(Unit) {
        refreshAll()
    }

    // Marks the client busy, writes its config, shows a message and then probes all clients again
    // so seldaroRegistered reflects the new entry. The id is removed in finally on both success
    // and failure. showSnackbar suspends until the message is dismissed, so the new probe and the
    // busy reset happen only after the snackbar goes away.
    val onAdd: (AIClient) -> Unit = { client ->
        if (bearerToken.isNullOrBlank()) {
            // ClientCard already disables its button without a token, so this message only appears
            // if onAdd is reached some other way.
            scope.launch { snackbar.showSnackbar("The local MCP server token isn't available yet.") }
        } else {
            busyClients.value = busyClients.value + client.id
            scope.launch {
                try {
                    writer.register(client, bearerToken, mcpUrl, exePath)
                    snackbar.showSnackbar("Added Seldaro AI to ${client.displayName}")
                    statuses = detector.detectAll()
                } catch (t: Throwable) {
                    snackbar.showSnackbar("Couldn't add to ${client.displayName}: ${t.message ?: "unknown error"}")
                } finally {
                    busyClients.value = busyClients.value - client.id
                }
            }
        }
    }

    // A Box is used so the SnackbarHost can float at the bottom centre on top of the page column.
    Box(modifier.fillMaxSize().background(AiTheme.colors.canvas)) {
        Column(Modifier.fillMaxSize().padding(AiSpacing.xl)) {
            PageHeader(
                title = "Integrations",
                subtitle = "We'll register Seldaro AI's MCP server (localhost:19281) into each AI assistant you have installed. Existing entries are preserved." +
                    (
                        lastScanAt?.let { last ->
                            val secondsAgo = (Clock.System.now().toEpochMilliseconds() - last) / 1000
                            // Integer seconds since the last scan, worked out during composition.
                            // For example, 12,400 ms gives 12 and "12s ago", while 3,000 ms gives
                            // 3 and "just now". Nothing here re-runs on a timer, so the text
                            // changes only when the screen recomposes.
                            val text =
                                when {
                                    secondsAgo < 5 -> "just now"
                                    else -> "${secondsAgo}s ago"
                                }
                            " Last scanned $text."
                        } ?: ""
                    ),
                actions = {
                    GhostButton(
                        "Re-scan",
                        onClick = {
                            scope.launch {
                                // The button is disabled while loading, so this button cannot
                                // start a second scan while one is running.
                                refreshAll()
                            }
                        },
                        enabled = !loading,
                        loading = loading,
                        leadingIcon = Icons.Filled.Refresh,
                        size = AiButtonSize.Compact,
                    )
                },
            )
            // The banner sits above whatever list state is shown. Retry runs a full scan again,
            // while Dismiss only clears the message.
            errorBanner?.let { msg ->
                ErrorBanner(
                    message = msg,
                    onRetry = {
                        scope.launch {
                            refreshAll()
                        }
                    },
                    onDismiss = { errorBanner = null },
                )
                Spacer(Modifier.height(AiSpacing.md))
            }

            when {
                // The spinner replaces content only before there are any results. A re-scan with
                // results on screen keeps the list and shows progress on the Re-scan button
                // instead.
                loading && statuses.isEmpty() -> {
                    LoadingState(label = "Scanning for AI clients…")
                }
                // none returns true for an empty list, so a first scan that throws ends here:
                // statuses is empty and loading is false, and this state appears below the error
                // banner.
                statuses.none { it.installed } -> {
                    EmptyStateView(
                        title = "We didn't find any compatible AI tools yet",
                        description = "Install Claude Desktop, Cursor, VS Code, Zed, or Windsurf and come back — Seldaro AI will offer a one-click connect for each.",
                        icon = Icons.Filled.SearchOff,
                        action = {
                            SecondaryButton(
                                "Re-scan",
                                onClick = {
                                    scope.launch {
                                        refreshAll()
                                    }
                                },
                                leadingIcon = Icons.Filled.Refresh,
                            )
                        },
                    )
                }
                else -> {
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                        contentPadding = PaddingValues(vertical = AiSpacing.xs),
                    ) {
                        // Recomputed on each recomposition of the list, so a new statuses list
                        // reorders the rows right away.
                        val installed = statuses.filter { it.installed }
                        // Row keys must be unique within the LazyColumn. Installed rows use the
                        // bare client id, missing rows use a "missing-" prefix and the header uses
                        // a fixed string, so the three kinds never collide.
                        items(installed, key = { it.client.id }) { status ->
                            ClientCard(
                                status = status,
                                busy = status.client.id in busyClients.value,
                                bearerAvailable = !bearerToken.isNullOrBlank(),
                                onAdd = { onAdd(status.client) },
                            )
                        }

                        val missing = statuses.filter { !it.installed }
                        if (missing.isNotEmpty()) {
                            item(key = "__not_installed_header__") {
                                Text(
                                    "Not installed",
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textTertiary,
                                )
                            }
                            items(missing, key = { "missing-${it.client.id}" }) { status ->
                                MissingCard(status = status)
                            }
                        }
                    }
                }
            }
        }

        SnackbarHost(
            hostState = snackbar,
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(AiSpacing.lg),
            snackbar = { data -> Snackbar(data) },
        )
    }
}

/**
 * Card for one installed client: an identity glyph, name and version pills, the config path, and
 * on the right either a Connected pill or an Add button. The button is enabled only when the
 * client is installed, a token exists and no registration is running for it. While busy, it also
 * shows a loading indicator.
 */
@Composable
private fun ClientCard(
    status: AIClientStatus,
    busy: Boolean,
    bearerAvailable: Boolean,
    onAdd: () -> Unit,
) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ClientGlyph(client = status.client)
            Spacer(Modifier.width(AiSpacing.md))
            // weight(1f) lets the text column take the remaining width, which pushes the pill or
            // button to the right edge.
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    Text(status.client.displayName, style = AiTheme.type.heading)
                    // The version is optional; when present it is shown with a "v" prefix.
                    status.version?.let {
                        StatusPill("v$it", AiStatus.Neutral)
                    }
                    // IntegrationsScreen passes only installed statuses here, so from that screen
                    // this pill reads Installed.
                    StatusPill(
                        label = if (status.installed) "Installed" else "Not found",
                        status = if (status.installed) AiStatus.Success else AiStatus.Neutral,
                    )
                }
                Spacer(Modifier.height(AiSpacing.xs))
                // Wrapped in a SelectionContainer so the user can select and copy the config file
                // path.
                status.configPath?.let { path ->
                    SelectionContainer {
                        Text(
                            path,
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                }
            }
            Spacer(Modifier.width(AiSpacing.md))
            // Registration is checked first, so an already-registered client shows Connected even
            // while busy.
            when {
                status.seldaroRegistered -> {
                    StatusPill(
                        label = "Connected",
                        status = AiStatus.Success,
                        icon = Icons.Filled.CheckCircle,
                    )
                }
                else -> {
                    PrimaryButton(
                        "Add to ${status.client.displayName}",
                        onClick = onAdd,
                        enabled = status.installed && bearerAvailable && !busy,
                        loading = busy,
                        leadingIcon = Icons.Filled.ChevronRight,
                        size = AiButtonSize.Compact,
                    )
                }
            }
        }
    }
}

/**
 * Smaller, muted row for a client that was not found, with a generic computer icon in place of the
 * client glyph.
 */
@Composable
private fun MissingCard(status: AIClientStatus) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Computer,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AiTheme.colors.textTertiary,
            )
            Spacer(Modifier.width(AiSpacing.md))
            Text(
                status.client.displayName,
                modifier = Modifier.weight(1f),
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
                fontWeight = FontWeight.Medium,
            )
            Text(
                "Not installed",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
        }
    }
}

/**
 * Draws a rounded square holding a short letter tag for the client. Because the when is used as an
 * expression with no else, it must cover every AIClient, so adding a client fails to compile until
 * a tag is added here.
 */
@Composable
private fun ClientGlyph(client: AIClient) {
    val letters =
        when (client) {
            AIClient.ClaudeDesktop -> "C"
            AIClient.Cursor -> "Cu"
            AIClient.VSCode -> "VS"
            AIClient.Zed -> "Z"
            AIClient.Windsurf -> "W"
        }
    // The colour comes from the display name. The background uses it at 16% alpha and the letters
    // use it at full strength.
    val color = AiPalette.client(client.displayName)
    Surface(
        modifier = Modifier.size(40.dp),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(AiRadius.lg),
        color = color.copy(alpha = 0.16f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(letters, color = color, fontWeight = FontWeight.Bold, style = AiTheme.type.bodyStrong)
        }
    }
}
