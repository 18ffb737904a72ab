/*
 * Builds the main window shell from injected services, with one NavController driving a NavHost
 * whose destinations aiRoutes registers. The sidebar, the compact bar, the command palette, global
 * shortcuts and chat-with-model all go through one navigate lambda, which closes the training
 * overlay and pops back to CodeHome. Training is a boolean overlay drawn over the NavHost rather
 * than a route. The server health snapshot feeds the status strip, the incident marker and the
 * banner, and a strip click restarts servers only where ServerControl supports it. Screens that
 * share the editor view model resolve it against the window's owner, so state passes between them.
 */
@file:Suppress("FunctionName")

package com.seldaro.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.bririria.notices.AiNoticesScreen
import com.russhwolf.settings.Settings
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.platform.NoopServerControl
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.CommandPalette
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.rememberIsCompact
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.screens.AgentChatScreen
import com.seldaro.ai.ui.screens.AgentSessionScreen
import com.seldaro.ai.ui.screens.GatewayCatalogScreen
import com.seldaro.ai.ui.screens.MarketplaceScreen
import com.seldaro.ai.ui.screens.McpResourcesScreen
import com.seldaro.ai.ui.screens.StoreAgentScreen
import com.seldaro.ai.ui.screens.WebPreviewScreen
import com.seldaro.ai.ui.screens.CodeBrowserScreen
import com.seldaro.ai.ui.screens.ArchitectureScreen
import com.seldaro.ai.ui.screens.DatabaseBrowserScreen
import com.seldaro.ai.ui.screens.ContextInspectorScreen
import com.seldaro.ai.ui.screens.CodeHomeScreen
import com.seldaro.ai.ui.screens.ChunkBrowserScreen
import com.seldaro.ai.ui.screens.DashboardScreen
import com.seldaro.ai.ui.screens.EditorScreen
import com.seldaro.ai.ui.screens.OnboardingScreen
import com.seldaro.ai.ui.screens.SymbolBrowserScreen
import com.seldaro.ai.ui.screens.OverviewScreen
import com.seldaro.ai.ui.screens.GitHistoryScreen
import com.seldaro.ai.ui.screens.LogsScreen
import com.seldaro.ai.ui.screens.McpControlScreen
import com.seldaro.ai.ui.screens.SearchScreen
import com.seldaro.ai.ui.screens.TeamKnowledgeScreen
import com.seldaro.ai.ui.screens.DependenciesScreen
import com.seldaro.ai.ui.screens.IntegrationsScreen
import com.seldaro.ai.ui.screens.McpToolsRegistryScreen
import com.seldaro.ai.ui.screens.MetricsDashboardScreen
import com.seldaro.ai.ui.screens.PerformanceDashboardScreen
import com.seldaro.ai.ui.screens.PromptRegistryScreen
import com.seldaro.ai.ui.screens.SettingsScreen
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.ui.profile.storageKey
import com.seldaro.ai.ui.profile.LocalAppAppearance
import com.seldaro.ai.ui.profile.APPEARANCE_STORAGE_KEY
import com.seldaro.ai.ui.profile.ProfileScreen
import com.seldaro.ai.ui.profile.AccountScreen
import com.seldaro.ai.ui.screens.UpgradeRequiredScreen
import com.seldaro.ai.ui.screens.CostDashboardScreen
import com.seldaro.ai.ui.screens.AgentRunsScreen
import com.seldaro.ai.ui.screens.models.ModelsHubScreen
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.training.TrainingRequestRouter
import com.seldaro.ai.ui.screens.training.TrainingScreen
import com.seldaro.ai.ui.screens.training.TrainingShell
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.screens.training.rememberTrainingStrip
import com.seldaro.ai.ui.screens.training.trainingPaletteEnabled
import com.seldaro.ai.ui.navigation.toRoute
import com.seldaro.ai.ui.navigation.toSidebarItem
import com.seldaro.ai.ui.shell.CompactShell
import com.seldaro.ai.ui.shell.IncidentBanner
import com.seldaro.ai.ui.shell.ServerStatusStrip
import com.seldaro.ai.ui.shell.ShellHairline
import com.seldaro.ai.ui.shell.Sidebar
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.mp.KoinPlatform

/**
 * The main shell: the sidebar (or the compact bottom bar on narrow windows) over a [NavHost] of
 * [AiRoute]s, the server status strip with its incident banner, and the command palette.
 */
@Composable
internal fun AiMainContent() {
    val health = koinInject<ServerHealthRegistry>()
    val settings = koinInject<Settings>()
    // getOrNull with a no-op fallback lets the shell compose where no ServerControl is registered.
    // remember keeps that one instance across recompositions, so supportsRestart and restartAll
    // always act on the same object.
    val serverControl = remember { KoinPlatform.getKoin().getOrNull<ServerControl>() ?: NoopServerControl() }
    val snapshot by health.snapshot.collectAsState()
    // Keyed on settings, so a different Settings instance yields a fresh registry. The registry
    // both builds the navigation commands and stores the palette's recent ids.
    val registry = remember(settings) { CommandRegistry(settings) }
    val navController = rememberNavController()
    // The window's view-model owner: screens that share a view model (search opening a file in
    // the editor) take it from here rather than from their back-stack entry.
    val rootOwner = checkNotNull(LocalViewModelStoreOwner.current)
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Maps the current route back to a sidebar item for highlighting. Before the first destination
    // is composed the entry is null, so toSidebarItem receives a null route.
    val selected = backStackEntry?.destination?.route.toSidebarItem()
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object as well as a delegated var, because the shortcut collector
    // below is handed the state itself so that a shortcut can open the palette.
    val paletteState = remember { mutableStateOf(false) }
    var paletteVisible by paletteState
    // Read once at first composition and re-read only in onExecuted, so the palette's recent list
    // changes only when a command runs.
    var recentIds by remember { mutableStateOf(registry.recentIds()) }
    // Only the Failed state of either local server raises the incident marker; every other state
    // leaves it off.
    val incidentActive = snapshot.mcpServer == ServerState.Failed || snapshot.localApiServer == ServerState.Failed
    // Training has no route: the palette, the status strip and the request bus open it over the
    // current destination, and a sidebar choice closes it.
    val http = koinInject<HttpClient>()
    // Credential storage is optional here and is passed as null when it is not registered. The
    // lookup is remembered per HttpClient, so a new client builds a new lookup.
    val hubLookup = remember(http) { HubLookupImpl(KoinPlatform.getKoin().getOrNull<CredentialStorage>(), http) }
    val trainingEnv = rememberTrainingEnvironment(hubLookup)
    // When the environment has no targets source, a fixed empty flow is collected instead, so
    // collectAsState always has a flow. Remembering it per environment keeps it from being rebuilt
    // on every recomposition.
    val trainingTargets by remember(trainingEnv) { trainingEnv.targets?.targets ?: MutableStateFlow(emptyList<TrainingTarget>()) }.collectAsState()
    var trainingOpen by remember { mutableStateOf(false) }
    // The strip's open callback only raises the overlay flag, the same flag that the palette and
    // the request router set.
    val trainingStrip = rememberTrainingStrip(trainingEnv) { trainingOpen = true }

    // Closes the training overlay first so the chosen screen is visible, then navigates with
    // popUpTo(CodeHome), which is not inclusive. Example: the stack CodeHome → Search, then
    // choosing Logs, leaves CodeHome → Logs. launchSingleTop keeps a repeated choice of the
    // current item from stacking a duplicate.
    val navigate: (SidebarItem) -> Unit = { item ->
        trainingOpen = false
        navController.navigate(item.toRoute()) {
            popUpTo(AiRoute.CodeHome)
            launchSingleTop = true
        }
    }
    // The remember is keyed only on registry and this palette flag, so the command list is rebuilt
    // when training becomes available or unavailable. The jobs lambda reads the local controller's
    // current value each time it is invoked, not when the list is built.
    val trainingPalette = trainingPaletteEnabled(trainingEnv, trainingTargets)
    val commands = remember(registry, trainingPalette) {
        registry.navigationCommands(navigate) + TrainingShell.paletteCommands(
            trainingPalette,
            { trainingEnv.controllerFor(TrainingHost.Local).jobs.value },
            { trainingOpen = true },
        )
    }
    // "Chat with this model" from training: the chat with that model selected.
    val chatWith: (String) -> Unit = { modelId ->
        KoinPlatform.getKoin().getOrNull<AgentViewModel>()?.selectModel(modelId)
        navigate(SidebarItem.AGENT)
    }
    // Routes training requests raised elsewhere to the same overlay flag and to chatWith. When no
    // AgentViewModel is registered, chatWith still navigates to the agent screen but selects no
    // model.
    TrainingRequestRouter(onOpenTraining = { trainingOpen = true }, onChatWith = chatWith)
    // Clicking the strip restarts the local servers where the platform can.
    val statusStrip: @Composable () -> Unit = {
        ServerStatusStrip(
            snapshot = snapshot,
            onClick = { if (serverControl.supportsRestart) scope.launch { serverControl.restartAll() } },
            training = trainingStrip.state,
            onTrainingClick = { trainingStrip.open(it) },
        )
    }
    // One host is used by both layouts. The NavHost always stays composed, and while trainingOpen
    // is set an opaque canvas-coloured Surface covers it. Clearing the flag reveals the same
    // destination in its previous state.
    val host: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier) {
            // The start destination is the same route that navigate pops back to, so top-level
            // navigation always keeps the graph's root at the bottom of the stack.
            NavHost(navController, startDestination = AiRoute.CodeHome, modifier = Modifier.fillMaxSize()) {
                aiRoutes(navController, health, serverControl, rootOwner)
            }
            if (trainingOpen) {
                Surface(Modifier.fillMaxSize(), color = AiTheme.colors.canvas) { TrainingScreen(trainingEnv, onChatWith = chatWith) }
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val appVm = koinViewModel<AppViewModel>()
        // The window's global shortcuts, emitted by its key handler (Main.kt).
        LaunchedEffect(Unit) {
            val koin = KoinPlatform.getKoin()
            // Keyed on Unit, so collection starts once and is cancelled only when this composition
            // leaves. The Koin lookups passed to the collector are resolved once, when the effect
            // starts.
            globalShortcuts.collect(ShortcutCollector(navigate, koin.get(), koin.get(), appVm, scope, paletteState, koin.get(), koin.get()))
        }
        // Re-evaluated on recomposition, so resizing the window switches layouts. The compact
        // shell receives the host as its content. The wide layout places a fixed-width sidebar, a
        // hairline and the content column side by side.
        if (rememberIsCompact()) {
            CompactShell(
                selected = selected,
                onSelect = navigate,
                onOpenPalette = { paletteVisible = true },
                incidentActive = incidentActive,
                statusStrip = statusStrip,
            ) { modifier -> host(modifier) }
        } else {
            Row(Modifier.fillMaxSize()) {
                Sidebar(
                    selected = selected,
                    onSelect = navigate,
                    onOpenPalette = { paletteVisible = true },
                    incidentActive = incidentActive,
                    modifier = Modifier.width(232.dp).fillMaxHeight(),
                    statusStrip = statusStrip,
                )
                ShellHairline(Modifier.fillMaxHeight())
                // weight(1f) gives the column all width left after the sidebar. Inside it the
                // banner takes its own height first, and the host's weight fills the rest.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    IncidentBanner(snapshot = snapshot, serverControl = serverControl)
                    host(Modifier.weight(1f))
                }
            }
        }
        // Placed last in the box so it draws over either layout. Executing a command hides the
        // palette, records the command and re-reads the recent ids before perform runs, so even a
        // command that navigates leaves the updated list for next time.
        CommandPalette(
            visible = paletteVisible,
            commands = commands,
            recentIds = recentIds,
            onDismiss = { paletteVisible = false },
            onExecuted = { command ->
                paletteVisible = false
                registry.recordRecent(command.id)
                recentIds = registry.recentIds()
                command.perform()
            },
            compact = this@BoxWithConstraints.rememberIsCompact(),
        )
    }
}

/** The destinations: the screens in the build, and a placeholder for each whose screen comes later. */
private fun NavGraphBuilder.aiRoutes(
    navController: NavHostController,
    health: ServerHealthRegistry,
    serverControl: ServerControl,
    rootOwner: ViewModelStoreOwner,
) {
    // navigateUp returns to whichever screen opened the notices, the same pattern used by Profile
    // and Account.
    composable<AiRoute.Notices> { AiNoticesScreen(onBack = { navController.navigateUp() }) }
    // Navigates without popUpTo, so links from CodeHome push onto the stack above it instead of
    // replacing it.
    composable<AiRoute.CodeHome> { CodeHomeScreen(koinInject(), onNavigate = { item -> navController.navigate(item.toRoute()) }) }
    composable<AiRoute.Dashboard> {
        val snapshot by health.snapshot.collectAsState()
        val appScope = rememberCoroutineScope()
        val agentVm = koinInject<AgentViewModel>()
        val providerHealth by agentVm.providerHealth.collectAsState()
        // The health snapshot is collected inside this destination, so only the dashboard
        // recomposes on health changes. The retry action is null where restart is unsupported, so
        // the screen gets no action to offer.
        DashboardScreen(
            koinInject(), koinInject(),
            providers = agentVm.providers,
            providerHealth = providerHealth,
            serverHealth = snapshot,
            mcpBearerToken = koinInject<CredentialStorage>().getMcpBearerToken(),
            onRetryServers = if (serverControl.supportsRestart) ({ appScope.launch { serverControl.restartAll() } }) else null,
            onNavigate = { item -> navController.navigate(item.toRoute()) },
        )
    }
    composable<AiRoute.Overview> { OverviewScreen(koinInject()) }
    composable<AiRoute.Search> {
        // Search, Editor and AgentSession all resolve EditorViewModel against rootOwner and so get
        // one shared instance. Calling openFileAtLine on it before navigating means the editor
        // opens already on that file and line.
        val editorVm = koinViewModel<EditorViewModel>(viewModelStoreOwner = rootOwner)
        SearchScreen(onOpenResult = { path, line ->
            editorVm.openFileAtLine(path, line)
            navController.navigate(AiRoute.Editor)
        })
    }
    composable<AiRoute.Symbols> { SymbolBrowserScreen(koinInject()) }
    composable<AiRoute.Chunks> { ChunkBrowserScreen(koinInject()) }
    composable<AiRoute.Architecture> { ArchitectureScreen(koinInject()) }
    composable<AiRoute.CodeBrowser> { CodeBrowserScreen(koinInject()) }
    composable<AiRoute.Dependencies> { DependenciesScreen(koinInject()) }
    composable<AiRoute.Metrics> { MetricsDashboardScreen(koinInject()) }
    composable<AiRoute.GitHistory> { GitHistoryScreen(koinInject(), koinInject()) }
    composable<AiRoute.TeamKnowledge> { TeamKnowledgeScreen(koinInject()) }
    // Mesh serving control is optional and is passed as null when it is not registered.
    composable<AiRoute.McpControl> { McpControlScreen(health, serverControl, KoinPlatform.getKoin().getOrNull<MeshServingControl>()) }
    composable<AiRoute.McpResources> { McpResourcesScreen(koinInject()) }
    composable<AiRoute.McpTools> { McpToolsRegistryScreen(koinInject(), koinInject()) }
    composable<AiRoute.McpPrompts> { PromptRegistryScreen(koinInject()) }
    composable<AiRoute.ContextInspector> { ContextInspectorScreen(koinInject(), koinInject()) }
    composable<AiRoute.Editor> {
        EditorScreen(koinInject(), koinInject(), vm = koinViewModel<EditorViewModel>(viewModelStoreOwner = rootOwner))
    }
    composable<AiRoute.Agent> { AgentChatScreen() }
    // Shares the window-scoped editor view model with Search and Editor.
    composable<AiRoute.AgentSession> { AgentSessionScreen(koinViewModel<EditorViewModel>(viewModelStoreOwner = rootOwner)) }
    composable<AiRoute.AgentRuns> { AgentRunsScreen(koinInject<AgentRunStore>(), koinInject<ComputeAgentSubmitter>()) }
    composable<AiRoute.Marketplace> { MarketplaceScreen(koinInject()) }
    composable<AiRoute.StoreAgent> { StoreAgentScreen(koinInject()) }
    composable<AiRoute.Preview> { WebPreviewScreen() }
    composable<AiRoute.Models> { ModelsHubScreen() }
    composable<AiRoute.Database> { DatabaseBrowserScreen(koinInject()) }
    composable<AiRoute.Performance> { PerformanceDashboardScreen(koinInject()) }
    composable<AiRoute.Cost> { CostDashboardScreen(koinInject()) }
    composable<AiRoute.Logs> { LogsScreen(appLogBuffer) }
    composable<AiRoute.GatewayCatalog> { GatewayCatalogScreen(koinInject()) }
    composable<AiRoute.Onboarding> { OnboardingScreen() }
    composable<AiRoute.Integrations> { IntegrationsScreen(koinInject()) }
    // upgrading is plain remembered state of this destination. The upgrade screen replaces the
    // profile until a subscription update clears the flag, and leaving the destination resets it.
    // Sign-in here only clears guest mode; with no authenticated user, entryGate then returns
    // SignIn.
    composable<AiRoute.Profile> {
        val setGuest = localGuestState.current.second
        var upgrading by remember { mutableStateOf(false) }
        if (upgrading) {
            UpgradeRequiredScreen(onSubscriptionUpdated = { upgrading = false })
        } else {
            ProfileScreen(
                onBack = { navController.navigateUp() },
                onSignInPressed = { setGuest(false) },
                onUpgradePressed = { upgrading = true },
            )
        }
    }
    composable<AiRoute.Account> {
        val settings = koinInject<Settings>()
        val credentialStorage = koinInject<CredentialStorage>()
        val modelManager = koinInject<LocalModelManager>()
        val appearance = LocalAppAppearance.current
        val setGuest = localGuestState.current.second
        val openWorkspaceSetup = localForceWorkspaceSetup.current
        val scope = rememberCoroutineScope()
        // An appearance change updates the shared state so it applies at once, and writes its
        // storage key so it persists. Clearing the cache removes each installed model in one
        // runCatching, so the first removal that throws ends the loop without any report.
        AccountScreen(
            appearance = appearance.value,
            onAppearanceChange = {
                appearance.value = it
                settings.putString(APPEARANCE_STORAGE_KEY, it.storageKey)
            },
            onBack = { navController.navigateUp() },
            onSwitchWorkspacePressed = openWorkspaceSetup,
            onCreateWorkspacePressed = openWorkspaceSetup,
            // The local cache is the downloaded model files.
            onClearCachePressed = {
                scope.launch { runCatching { modelManager.installedModels().forEach { modelManager.remove(it.id) } } }
            },
            onNoticesPressed = { navController.navigate(AiRoute.Notices) },
            onSignOutPressed = { performSignOut(credentialStorage, setGuest) },
            onSignInPressed = { setGuest(false) },
            isAuthenticated = LocalIsAuthenticated.current,
        )
    }
    // Telemetry is optional here, passed as null when not registered, while the other dependencies
    // are injected.
    composable<AiRoute.Settings> {
        SettingsScreen(
            ollamaProvider = koinInject(),
            telemetry = KoinPlatform.getKoin().getOrNull<Telemetry>(),
            localModelManager = koinInject(),
            onOpenNotices = { navController.navigate(AiRoute.Notices) },
        )
    }
}

// Placeholder destination for a route whose screen is not in the build yet: its title and summary.
private inline fun <reified T : AiRoute> NavGraphBuilder.pending(item: SidebarItem) {
    composable<T> {
        Column(Modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            PageHeader(title = item.label, subtitle = item.description)
            Text("This screen is not in the build yet.", style = AiTheme.type.body, color = AiTheme.colors.textTertiary)
        }
    }
}
