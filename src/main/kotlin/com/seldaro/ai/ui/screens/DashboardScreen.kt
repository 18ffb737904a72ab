/*
 * Renders the dashboard page: it loads the indexed directories and three index totals from the
 * repository, picks a hero project, and lays out a vertical stack of sections. Loaded values, the
 * loading flag and the error text live in remembered state. Bumping a retry token restarts the
 * load effect. The active project path and the MCP metrics come in as collected flows, so changes
 * to either recompose the page. Health, provider and reindex figures arrive as parameters and are
 * handed to child composables. Navigation leaves the page through the onNavigate and
 * onSelectProject callbacks.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.dashboard.ConnectedClientsCard
import com.seldaro.ai.ui.screens.dashboard.DEV_PATHS
import com.seldaro.ai.ui.screens.dashboard.DashPageHeader
import com.seldaro.ai.ui.screens.dashboard.McpPanel
import com.seldaro.ai.ui.screens.dashboard.NoProjectHero
import com.seldaro.ai.ui.screens.dashboard.ProjectHero
import com.seldaro.ai.ui.screens.dashboard.ProjectRow
import com.seldaro.ai.ui.screens.dashboard.ProvidersPanel
import com.seldaro.ai.ui.screens.dashboard.QuickConnectCard
import com.seldaro.ai.ui.screens.dashboard.PathCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The directory list and the file, symbol and chunk totals are the only data this composable
 * fetches itself. Every other figure is supplied by the caller and passed down, so the caller must
 * recompose the screen for those figures to change.
 */
@Composable
fun DashboardScreen(
    repository: AppDataRepository,
    mcpMetrics: McpMetrics,
    modifier: Modifier = Modifier,
    providers: List<AIProvider> = emptyList(),
    providerHealth: Map<String, Boolean> = emptyMap(),
    providerLatencyMs: Map<String, Long> = emptyMap(),
    providersChecking: Boolean = false,
    lastHealthCheckSecondsAgo: Long? = null,
    serverHealth: ServerHealthSnapshot = ServerHealthSnapshot(),
    mcpBearerToken: String? = null,
    onRetryServers: (() -> Unit)? = null,
    autoReindexEnabled: Boolean = false,
    autoReindexLastRunAt: Long? = null,
    autoReindexPending: Int = 0,
    indexedProjectCount: Int = 0,
    startupCatchUpRunning: Boolean = false,
    startupCatchUpFilesTotal: Int = 0,
    startupCatchUpFilesProcessed: Int = 0,
    onNavigate: (SidebarItem) -> Unit = {},
    onSelectProject: (Long) -> Unit = {},
) {
    // Taken from the Koin container. Its hasMcpServer flag chooses between the MCP quick-connect
    // cards and the unavailable card further down.
    val capabilities = koinInject<PlatformCapabilities>()
    // This view model provides the active project path. It also receives the add-project and
    // scope-to-project requests made from the hero and the project list.
    val appVm: AppViewModel = koinViewModel<AppViewModel>()
    // These values are remembered, so they survive recomposition. If the screen leaves composition
    // they are lost, and on return the effect runs again from loading = true.
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    var totalFiles by remember { mutableStateOf(0L) }
    var totalSymbols by remember { mutableStateOf(0L) }
    var totalChunks by remember { mutableStateOf(0L) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only a change in this value matters, because it is the effect key. Each increment, say from
    // 0 to 1, cancels any running load and starts a fresh one.
    var loadRetryToken by remember { mutableStateOf(0) }
    // Starts as true so that the first frame shows the placeholder rather than the empty-state
    // hero before the first fetch returns.
    var loading by remember { mutableStateOf(true) }

    // Each metrics emission recomposes the screen, keeping the MCP panel figures current.
    val snap by mcpMetrics.metricsFlow.collectAsState()

    // Reloads whenever the retry token is bumped.
    LaunchedEffect(loadRetryToken) {
        // Set again on every retry, so the hero gives way to the placeholder while the reload
        // runs.
        loading = true
        try {
            // The four calls run one after another. If a count call throws, the new directory list
            // is kept and any remaining totals keep their earlier values.
            directories = repository.fetchAllDirectories()
            totalFiles = repository.totalFileCount()
            totalSymbols = repository.totalSymbolCount()
            totalChunks = repository.totalChunkCount()
            // Cleared only after all four calls succeed, so the banner stays up until a complete
            // load has finished.
            loadError = null
        } catch (e: Exception) {
            // The same tag and message are logged whichever of the four calls failed. The
            // exception itself identifies which one.
            Logger.e("DashboardScreen", "fetchAllDirectories failed", e)
            // Falls back to a fixed message when the exception carries none, so the banner never
            // shows an empty reason.
            loadError = e.message ?: "Failed to load indexed projects."
        } finally {
            // Runs on success and failure alike, so the loading placeholder cannot stay up after
            // an error.
            loading = false
        }
    }

    // Collected as state, so scoping to a project here or elsewhere recomposes the screen and
    // picks the hero again.
    val scopedProjectPath by appVm.activeProjectPath.collectAsState()
    // The hero prefers the project matching the active path and otherwise falls back to the first
    // directory. It is null only when no directories are loaded.
    val scopedProject = WorkspaceState.ownerRoot(scopedProjectPath, directories) { it.path }
    // Example: with directories A and B loaded and no scoped match, ownerRoot returns null and the
    // hero shows A. With an empty list, both sides are null and the no-project hero appears.
    val heroProject = scopedProject ?: directories.firstOrNull()

    // The whole page scrolls as one column, and every section below is a direct child spaced by
    // AiSpacing.xl.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AiTheme.colors.canvas)
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        // ── Page header ──────────────────────────────────────────────────────
        DashPageHeader(
            serverHealth = serverHealth,
            onRetryServers = onRetryServers,
            autoReindexEnabled = autoReindexEnabled,
            autoReindexLastRunAt = autoReindexLastRunAt,
            autoReindexPending = autoReindexPending,
            indexedProjectCount = indexedProjectCount,
            startupCatchUpRunning = startupCatchUpRunning,
            startupCatchUpFilesTotal = startupCatchUpFilesTotal,
            startupCatchUpFilesProcessed = startupCatchUpFilesProcessed,
        )
        // Shown whenever the last load failed, alongside any data from an earlier load. Retry only
        // bumps the token.
        loadError?.let { err ->
            ErrorBanner(
                "Couldn't load indexed projects: $err",
                onRetry = { loadRetryToken++ },
            )
        }

        // ── First-run local-model placeholder ────────────────────────────────
        FirstRunLocalModelBanner(onOpenModelLibrary = { onNavigate(SidebarItem.MODELS) })

        // Loading wins over everything else, so during a retry the hero is hidden even if
        // directories from an earlier load are still held.
        if (loading) {
            LoadingState(modifier = Modifier.fillMaxWidth(), label = "Loading projects…", true)
        } else if (heroProject != null) {
            // ── Current project hero ─────────────────────────────────────────
            ProjectHero(
                project = heroProject,
                projectCount = directories.size,
                totalFiles = totalFiles,
                totalSymbols = totalSymbols,
                totalChunks = totalChunks,
                onSearch = { onNavigate(SidebarItem.SEARCH) },
                onAskAI = { onNavigate(SidebarItem.AGENT) },
            )
        } else {
            // ── No projects: getting started CTA ─────────────────────────────
            NoProjectHero(
                providers = providers,
                onImport = {
                    appVm.requestAddProject()
                    onNavigate(SidebarItem.OVERVIEW)
                },
            )
        }

        // ── MCP quick connect ────────────────────────────────────────────────
        if (capabilities.hasMcpServer && serverHealth.mcpServer == ServerState.Running) {
            // Shown only when the platform has an MCP server and it reports Running. The bearer
            // token may be null and is passed as it is.
            QuickConnectCard(
                bearerToken = mcpBearerToken,
                onOpenSetupGuide = { onNavigate(SidebarItem.ONBOARDING) },
            )
            // Appears with the quick-connect card and never on its own.
            ConnectedClientsCard()
        } else if (!capabilities.hasMcpServer) {
            // Reached only on platforms without an MCP server. A platform that has one but reports
            // any state other than Running shows no MCP card at all.
            McpUnavailableCard()
        }

        // ── Quick paths ──────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            // The subtitle is passed explicitly, so this header always renders two lines.
            DashSection(title = "Quick Paths", subtitle = "Pick a workflow and dive straight in")
            // Scrolls horizontally inside the page's vertical scroll. The content padding insets
            // the first and last cards without clipping cards as they scroll.
            LazyRow(
                contentPadding = PaddingValues(horizontal = AiSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                // Every entry in DEV_PATHS becomes one card, and a click navigates to that entry's
                // own destination.
                items(DEV_PATHS) { path ->
                    PathCard(path = path, onClick = { onNavigate(path.destination) })
                }
            }
        }

        // ── Providers + MCP health ───────────────────────────────────────────
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Both branches below pass identical arguments to the two panels, and only the
            // container and the modifiers differ. Any change to panel inputs must therefore be
            // made in both branches.
            val compact = rememberIsCompact()
            // Narrow layouts stack the two panels vertically. Wide ones place them side by side.
            if (compact) {
                // Each panel fills the width, so the providers panel sits above the MCP panel.
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    ProvidersPanel(
                        providers = providers,
                        providerHealth = providerHealth,
                        providerLatencyMs = providerLatencyMs,
                        providersChecking = providersChecking,
                        lastCheckedSecondsAgo = lastHealthCheckSecondsAgo,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The three figures come from the latest metrics snapshot collected above.
                    McpPanel(
                        totalCalls = snap.totalCalls,
                        avgLatencyMs = snap.avgLatencyMs,
                        successRate = snap.successRate,
                        onNavigate = onNavigate,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // The weights split the width in a ratio of 1.6 to 1. After the spacing is taken
                // off, the providers panel gets about 62 percent (1.6 of 2.6 parts) and the MCP
                // panel about 38 percent.
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
                    // Weight 1.6 makes this the wider of the two panels in the row.
                    ProvidersPanel(
                        providers = providers,
                        providerHealth = providerHealth,
                        providerLatencyMs = providerLatencyMs,
                        providersChecking = providersChecking,
                        lastCheckedSecondsAgo = lastHealthCheckSecondsAgo,
                        modifier = Modifier.weight(1.6f),
                    )
                    // Weight 1 takes the remaining share of the row.
                    McpPanel(
                        totalCalls = snap.totalCalls,
                        avgLatencyMs = snap.avgLatencyMs,
                        successRate = snap.successRate,
                        onNavigate = onNavigate,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // ── All indexed projects ─────────────────────────────────────────────
        if (directories.size > 1) {
            // Listed only when there are two or more directories, since a single project is
            // already shown by the hero. On click, a row first scopes the view model to its path,
            // then reports its id, then navigates to the overview.
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                // The count in the subtitle is the size of the loaded list, so it matches the
                // number of rows below.
                DashSection(
                    title = "All Projects",
                    subtitle = "${directories.size} indexed repositories",
                )
                // A row counts as active only when a scoped project exists. With no scope, no row
                // is marked, even though the hero shows the first directory.
                directories.forEach { dir ->
                    ProjectRow(
                        project = dir,
                        isActive = scopedProject != null && dir.id == scopedProject.id,
                        onClick = {
                            appVm.scopeToProject(dir.path)
                            onSelectProject(dir.id)
                            onNavigate(SidebarItem.OVERVIEW)
                        },
                    )
                }
            }
        }

        // Adds extra bottom space after the last section, on top of the column's own spacing.
        Spacer(Modifier.height(AiSpacing.sm))
    }
}

// ─── Section header ──────────────────────────────────────────────────────────

@Composable
private fun DashSection(title: String, subtitle: String? = null) {
    // The 2.dp gap keeps the title and subtitle close together, so they read as one header.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = title,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.heading,
        )
        // A null subtitle leaves out the second line entirely instead of rendering an empty one.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}

// ─── MCP unavailable ─────────────────────────────────────────────────────────

@Composable
private fun McpUnavailableCard() {
    // The handler is read during composition because a CompositionLocal cannot be read from inside
    // the non-composable onClick lambda.
    val uriHandler = LocalUriHandler.current
    // Takes the full width so that it lines up with the other full-width sections on the page.
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "MCP server — not available on this platform") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                text = "The local MCP server (localhost:19281) runs in the Nimbus Desk desktop app, " +
                    "exposing your codebase to Claude Desktop, Cursor, Zed and other MCP clients.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
            // The link opens through the platform URI handler captured above. Where and how it
            // opens is left to that handler.
            GhostButton(
                text = "Download the desktop app",
                onClick = { uriHandler.openUri("https://nimbusdesk.example/download/") },
                size = AiButtonSize.Compact,
            )
        }
    }
}
