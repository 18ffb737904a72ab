package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.mp.KoinPlatformTools

/**
 * The Code workspace's home screen:
 *
 *  - A drop zone wired to [externalFileDropTarget] where the platform supports it,
 *    **Open folder** / **New chat** buttons, and a **Recent projects** list backed by the
 *    indexed directories.
 *  - A subtitle chosen from the fresh-install signals (installed models, Ollama URL,
 *    provider key).
 *  - A first-connect card for MCP clients, shown only while the MCP server is running and
 *    no client has connected yet.
 */
@Composable
fun CodeHomeScreen(
    fileSystem: FileSystem,
    onNavigate: (SidebarItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val appVm = koinViewModel<AppViewModel>()
    val capabilities = koinInject<PlatformCapabilities>()
    val workspace = koinInject<WorkspaceState>()
    val directories by appVm.directories.collectAsState()
    val scope = rememberCoroutineScope()
    // Optional dependencies: null when Koin has no binding for them.
    val credentialStorage = remember { kotlin.runCatching { KoinPlatformTools.defaultContext().get().get<CredentialStorage>() }.getOrNull() }
    // Looked up once per composition lifetime; a missing binding yields null rather than crashing,
    // and the screen then behaves as if nothing is installed.
    val modelController = remember { kotlin.runCatching { KoinPlatformTools.defaultContext().get().get<ModelDownloadController>() }.getOrNull() }
    // collectAsState is only called when the controller exists. This is stable because the
    // remembered controller never changes between recompositions.
    val installedModels = modelController?.installed?.collectAsState()?.value ?: emptySet()
    // Re-read whenever the installed set changes.
    val storedSignals = remember(installedModels) {
        StoredModelSignals(
            hasProviderKey = credentialStorage?.hasAnyProviderKey() ?: false,
            hasOllamaUrl = credentialStorage?.hasConfiguredOllama() ?: false,
        )
    }
    // A configured Ollama URL counts as a local runtime even with no models installed.
    val hasLocalRuntime = installedModels.isNotEmpty() || storedSignals.hasOllamaUrl

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
    ) {
        PageHeader(
            title = "Code",
            subtitle = codeHomeSubtitle(hasLocalRuntime, storedSignals.hasProviderKey),
            actions = { LocalModelBadge() },
        )

        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            FirstRunLocalModelBanner(onOpenModelLibrary = { onNavigate(SidebarItem.MODELS) })
            DropZone(
                canPick = capabilities.canPickLocalDirectory,
                canDrop = capabilities.hasExternalFileDrop,
                onClick = { openFolderPicker(scope, fileSystem, appVm, workspace, onNavigate) },
                onDrop = { paths ->
                    scope.launch {
                        // Directory checks suspend on file-system listings, so planning happens
                        // inside the launched coroutine rather than in the drop callback.
                        val plan = planDrop(
                            entries = paths.map { DroppedEntry(path = it, isDirectory = isDirectoryPath(fileSystem, it)) },
                            indexedRoots = directories.map { it.path },
                        )
                        // New roots are registered before the project opens, so the project being
                        // opened is already in the directory list.
                        plan.directoriesToIndex.forEach(appVm::addDirectory)
                        when {
                            // Navigation to the session happens only when a project was resolved.
                            // A lone file with no project just opens in the workspace and the
                            // screen stays put.
                            plan.projectToOpen != null -> {
                                workspace.openProject(plan.projectToOpen)
                                plan.fileToReveal?.let(workspace::requestRevealFile)
                                onNavigate(SidebarItem.AGENT_SESSION)
                            }
                            plan.fileToReveal != null -> workspace.requestRevealFile(plan.fileToReveal)
                        }
                    }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                if (capabilities.canPickLocalDirectory) {
                    SecondaryButton(
                        text = "Open folder…",
                        onClick = { openFolderPicker(scope, fileSystem, appVm, workspace, onNavigate) },
                        leadingIcon = Icons.Default.FolderOpen,
                    )
                }
                PrimaryButton(
                    text = "New chat",
                    onClick = { onNavigate(SidebarItem.AGENT) },
                    leadingIcon = Icons.AutoMirrored.Filled.Chat,
                )
            }
            McpFirstConnectCard(capabilities, onOpenSetupGuide = { onNavigate(SidebarItem.ONBOARDING) })
        }

        Spacer(Modifier.height(AiSpacing.xl))
        SectionLabel("Recent projects") {
            if (directories.isNotEmpty()) {
                GhostButton(text = "All projects", onClick = { onNavigate(SidebarItem.OVERVIEW) })
            }
        }
        Spacer(Modifier.height(AiSpacing.sm))
        if (directories.isEmpty()) {
            EmptyProjectsHint()
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                directories.forEach { dir ->
                    ProjectRow(
                        name = dir.name,
                        path = dir.path,
                        fileCount = dir.fileCount,
                        indexed = dir.lastIndexed != null,
                        onClick = {
                            workspace.openProject(dir.path)
                            onNavigate(SidebarItem.AGENT_SESSION)
                        },
                    )
                }
            }
        }
    }
}

/**
 * The front door explains what actually works *right now*, from the fresh-install signals
 * rather than a fixed sentence.
 */
internal fun codeHomeSubtitle(hasLocalRuntime: Boolean, hasProviderKey: Boolean): String = when {
    // Any stored provider key takes the else branch, whatever the local runtime state.
    hasLocalRuntime && !hasProviderKey ->
        "Open a project, drop in files for context, or start a chat — all on local models."
    !hasLocalRuntime && !hasProviderKey ->
        "Open a project and drop in files for context. To chat, install a local model or add an API key."
    else ->
        "Open a project, drop in files for context, or start a chat. Your code is indexed locally."
}

/**
 * Points a coding agent at the local MCP server. Shown only where the build has an MCP
 * server, the registry reports it [ServerState.Running], and no client session exists yet.
 */
@Composable
private fun McpFirstConnectCard(capabilities: PlatformCapabilities, onOpenSetupGuide: () -> Unit) {
    // Each early return skips the card entirely. A missing registry binding hides it the same way
    // a stopped server does.
    if (!capabilities.hasMcpServer) return
    val registry = remember { kotlin.runCatching { KoinPlatformTools.defaultContext().get().get<ServerHealthRegistry>() }.getOrNull() } ?: return
    val snapshot by registry.snapshot.collectAsState()
    if (snapshot.mcpServer != ServerState.Running) return

    // Once an agent has connected, the first-run pitch is over.
    val sessionRegistry = remember { kotlin.runCatching { KoinPlatformTools.defaultContext().get().get<McpSessionRegistry>() }.getOrNull() } ?: return
    val sessions by sessionRegistry.sessions.collectAsState()
    // Observed as state, so the card disappears as soon as the first session registers.
    if (sessions.isNotEmpty()) return

    val colors = AiTheme.colors
    PanelCard(
        title = "Connect your coding agent",
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text(
                "Claude Code, Cursor, Windsurf, Continue and Cline can search and read " +
                    "this index over MCP on localhost:19281. The setup guide writes the " +
                    "config for the client you pick — no hand-copying required.",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
            SecondaryButton(
                text = "Open setup guide",
                onClick = onOpenSetupGuide,
                leadingIcon = Icons.Default.Hub,
            )
        }
    }
}

/**
 * The one-line local-first explainer, or a neutral note where local inference isn't
 * supported.
 */
@Composable
private fun LocalModelBadge() {
    val engine = koinInject<LlamaEngine>()
    if (!engine.isSupported) {
        StatusPill(label = "Local inference unavailable here", status = AiStatus.Neutral, icon = Icons.Default.Memory)
        return
    }
    StatusPill(label = "100% private · local-first", status = AiStatus.Success, icon = Icons.Default.Memory)
}

@Composable
private fun DropZone(
    canPick: Boolean,
    canDrop: Boolean,
    onClick: () -> Unit,
    onDrop: (List<String>) -> Unit,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    val base = Modifier
        .fillMaxWidth()
        .height(132.dp)
        .clip(shape)
        .background(AiGradients.brandWash(alpha = 0.05f), shape)
        .border(AiRadius.hairline, colors.border, shape)
        // Drop only where supported; click only where a picker exists.
        .externalFileDropTarget(canDrop, onDrop)
    // Without a picker the tile is not clickable at all, matching the "Projects screen" wording
    // below.
    val interactive = if (canPick) base.clickable(onClick = onClick) else base
    Box(interactive.padding(AiSpacing.lg), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            androidx.compose.material3.Icon(
                Icons.Default.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = colors.accent,
            )
            Text(
                when {
                    // canDrop is checked first, so a platform with both drop and picker shows the
                    // drop wording.
                    canDrop -> "Drop a folder or files here"
                    canPick -> "Tap to open a folder"
                    else -> "Add a project from the Projects screen"
                },
                color = colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            Text(
                when {
                    canDrop -> "folders open as the project · a file opens its project and the file"
                    canPick -> "pick a folder to index · drag-and-drop is desktop-only"
                    else -> "(no folder picker on this platform — enter a path under Projects)"
                },
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}

@Composable
private fun ProjectRow(
    name: String,
    path: String,
    fileCount: Int,
    indexed: Boolean,
    onClick: () -> Unit,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel, shape)
            .border(AiRadius.hairline, colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Icon(
            Icons.Default.Code,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.textSecondary,
        )
        Spacer(Modifier.width(AiSpacing.md))
        // The weight lets name and path ellipsize while the file count and status pill keep their
        // full width.
        Column(Modifier.weight(1f)) {
            Text(name, color = colors.textPrimary, style = AiTheme.type.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(path, color = colors.textTertiary, style = AiTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(AiSpacing.sm))
        Text("$fileCount files", color = colors.textSecondary, style = AiTheme.type.caption)
        Spacer(Modifier.width(AiSpacing.sm))
        // "queued" means lastIndexed is still null for that directory.
        StatusPill(if (indexed) "indexed" else "queued", if (indexed) AiStatus.Success else AiStatus.Neutral)
    }
}

@Composable
private fun EmptyProjectsHint() {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.md)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panelAlt, shape)
            .border(AiRadius.hairline, colors.borderSubtle, shape)
            .padding(AiSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.textTertiary,
        )
        Spacer(Modifier.width(AiSpacing.md))
        Text(
            "No projects yet — drop a folder above or tap “Open folder…” to index your first codebase.",
            color = colors.textSecondary,
            style = AiTheme.type.body,
        )
    }
}

private fun openFolderPicker(
    scope: kotlinx.coroutines.CoroutineScope,
    fileSystem: FileSystem,
    appVm: AppViewModel,
    workspace: WorkspaceState,
    onNavigate: (SidebarItem) -> Unit,
) {
    scope.launch {
        // A cancelled picker returns null and leaves the index and navigation untouched.
        val picked = fileSystem.pickDirectory() ?: return@launch
        appVm.addDirectory(picked)
        workspace.openProject(picked)
        onNavigate(SidebarItem.AGENT_SESSION)
    }
}

/** The parent directory of [path], or null when it has no separator to split on. */
internal fun parentPathOf(path: String): String? {
    // Trailing separators are stripped first so "/a/b/" yields "/a" rather than "/a/b". Either
    // separator counts, so Windows and Unix paths both split.
    val trimmed = path.trim().trimEnd('/', '\\')
    val cut = maxOf(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'))
    // A bare name such as "notes.txt" has no parent; callers treat that as "no implied project".
    if (cut < 0) return null
    // Examples: "/a" gives "" and becomes "/", "C:\x" gives "C:" and becomes "C:\", and "/a/b"
    // gives "/a".
    val parent = trimmed.take(cut)
    // An empty parent or a bare drive ("C:") means the root: keep its separator.
    return if (parent.isNotEmpty() && !parent.endsWith(':')) parent else trimmed.take(cut + 1)
}

/**
 * Decides what a drop *means*. A dropped folder is an unambiguous project selection; a
 * dropped file implies its parent folder is the project and the file opens in it. So a
 * mixed drop never loses the file in favour of the folder, and a file-only drop never
 * needs to ask "which project?".
 */
internal fun planDrop(
    entries: List<DroppedEntry>,
    indexedRoots: List<String>,
): DropPlan {
    // Paths are trimmed here so later comparisons against indexed roots and the distinct() pass
    // aren't thrown off by stray whitespace.
    val folders = entries.filter { it.isDirectory }.map { it.path.trim() }
    val files = entries.filterNot { it.isDirectory }.map { it.path.trim() }

    // A folder in the drop is the project outright. Files contribute their parent only
    // when no folder did — dropping a folder *and* some scratch file elsewhere must not
    // conjure a second project out of the scratch file.
    val implied = if (folders.isEmpty()) files.mapNotNull(::parentPathOf) else emptyList()
    // distinct() keeps two files from the same folder from producing two index requests. Empty
    // strings are dropped so a blank entry never becomes a project.
    val candidates = (folders + implied).filter { it.isNotEmpty() }.distinct()

    // Index only what isn't already covered by an indexed root. Open the covering root
    // when there is one, otherwise the first candidate itself.
    val toIndex = candidates.filter { WorkspaceState.ownerRoot(it, indexedRoots) { root -> root } == null }
    // Only the first candidate picks the project, so a drop of several folders indexes all of them
    // but opens just one.
    val project = candidates.firstOrNull()?.let { WorkspaceState.ownerRoot(it, indexedRoots) { root -> root } ?: it }
    // fileToReveal is the first file even when a folder was also dropped, so a mixed drop opens that
    // file inside the folder's project. With no candidates at all (files with no separator),
    // projectToOpen is null while fileToReveal may still be set.
    return DropPlan(
        directoriesToIndex = toIndex,
        projectToOpen = project,
        fileToReveal = files.firstOrNull(),
    )
}

/**
 * Whether [path] is a directory, found by listing its parent and reading the matching
 * entry's `isDirectory`. Paths that can't be resolved count as directories.
 */
private suspend fun isDirectoryPath(fileSystem: FileSystem, path: String): Boolean {
    val target = path.trim().trimEnd('/', '\\')
    // An unresolvable path is reported as a directory, so it becomes a folder candidate and is
    // queued for indexing rather than silently ignored.
    val parent = parentPathOf(target) ?: return true // no separator to split on: assume a directory
    val name = target.substringAfterLast('/').substringAfterLast('\\')
    val entry = try {
        fileSystem.listDirectory(parent)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A listing failure leaves no entries to match, which falls through to the "directory"
        // default.
        emptyList()
    }
    // Compare with trailing separators stripped; fall back to a name match when the
    // paths don't line up.
    return (entry.firstOrNull { it.path.trimEnd('/', '\\') == target }
        ?: entry.firstOrNull { it.name == name })
        ?.isDirectory ?: true
}
