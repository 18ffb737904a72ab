/*
 * Arranges the agent workspace: file tree, editor or inline diff of a proposed change, the
 * proposed-edits rail with a chat or preview tab, and a terminal below. Edits come from the
 * session view model and the open tab from the editor view model. The pending subset drives both
 * the diff overlay and the tree's pending markers. Three pane lambdas are built once per
 * composition and placed differently by layout. The width measured by BoxWithConstraints selects
 * that layout, and in narrower layouts `pane` records which single pane the tab row shows. Tree
 * contents live in MutableState holders so the loader can fill them from a coroutine.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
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
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.InlineDiffOverlay
import com.seldaro.ai.ui.components.ProposedEditsRail
import com.seldaro.ai.ui.components.applyInlineHunk
import com.seldaro.ai.ui.screens.editor.CodeEditorPane
import com.seldaro.ai.ui.screens.editor.FileTreePane
import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.TreeSearchOptions
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The agent workspace: the project's file tree, the open file (or the agent's proposed change to
 * it, hunk by hunk), the chat or preview side panel with the proposed-edits rail, and the terminal.
 * The window width picks the [WorkspaceLayout]; narrower layouts show one [SessionPane] at a time.
 */
@Composable
fun AgentSessionScreen(
    editorVm: EditorViewModel,
    vm: AgentSessionViewModel = koinViewModel(),
    repository: AppDataRepository = koinInject(),
    workspace: WorkspaceState = koinInject(),
    store: PendingEditsStore = koinInject(),
    fileSystem: FileSystem = koinInject(),
) {
    // Used both for loading the tree and for applying diff hunks, so that work is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val edits by vm.edits.collectAsState()
    val sessionError by vm.error.collectAsState()
    val activeTab by editorVm.activeTab.collectAsState()
    val projectPath by workspace.activeProjectPath.collectAsState()
    // Recomputed only when the edits list changes; it feeds the tree's pending markers, the diff
    // overlay and the apply-all and reject-all actions.
    val pending = remember(edits) { edits.filter { it.status == PendingEdit.Status.Pending } }
    // An empty string means no hunk error; the MutableState itself is handed to applyInlineHunk so
    // it can report failures into the banner.
    val hunkError = remember { mutableStateOf("") }

    // Roots and expanded directories are held as MutableState objects rather than delegated vars
    // because editorScreenLoadTree receives and writes them.
    val treeRoots = remember { mutableStateOf(emptyList<TreeNode>()) }
    val expandedDirs = remember { mutableStateOf(emptySet<String>()) }
    var search by remember { mutableStateOf("") }
    var searchOptions by remember { mutableStateOf(TreeSearchOptions()) }
    // Keyed on Unit, so the tree loads once per entry into composition; later loads happen only
    // through Refresh.
    LaunchedEffect(Unit) { editorScreenLoadTree(scope, repository, expandedDirs, treeRoots) }
    // Rebuilt on every recomposition; an expand toggle removes the id if it is already expanded
    // and adds it otherwise.
    val tree = WorkspaceTreeState(
        roots = treeRoots.value,
        expandedDirs = expandedDirs.value,
        search = search,
        searchOptions = searchOptions,
        onExpandToggle = { id -> expandedDirs.value = if (id in expandedDirs.value) expandedDirs.value - id else expandedDirs.value + id },
        onSearchChange = { search = it },
        onToggleCaseSensitive = { searchOptions = searchOptions.copy(caseSensitive = !searchOptions.caseSensitive) },
        onToggleRegex = { searchOptions = searchOptions.copy(regex = !searchOptions.regex) },
        onToggleInPaths = { searchOptions = searchOptions.copy(inPaths = !searchOptions.inPaths) },
        onRefresh = { editorScreenLoadTree(scope, repository, expandedDirs, treeRoots) },
    )
    // Used only by the Split and Compact layouts; opening a file from the tree or the rail always
    // switches back to the editor.
    var pane by remember { mutableStateOf(SessionPane.EDITOR) }
    // The tab row below uses this enum's ordinal as the selected index, so the tab order is the
    // order of its entries.
    var sidePanel by remember { mutableStateOf(WorkspaceSidePanel.Chat) }

    // One tree composable reused by every layout with a different modifier; files with a pending
    // edit are marked through pathsWithPending.
    val treePane: @Composable (Modifier) -> Unit = { modifier ->
        FileTreePane(
            treeRoots = tree.roots,
            expandedDirs = tree.expandedDirs,
            treeSearch = tree.search,
            searchOptions = tree.searchOptions,
            activeTabPath = activeTab?.fullPath,
            onExpandToggle = tree.onExpandToggle,
            onOpenFile = { path ->
                editorVm.openFile(path)
                pane = SessionPane.EDITOR
            },
            onSearchChange = tree.onSearchChange,
            onToggleCaseSensitive = tree.onToggleCaseSensitive,
            onToggleRegex = tree.onToggleRegex,
            onToggleInPaths = tree.onToggleInPaths,
            onRefresh = tree.onRefresh,
            modifier = modifier,
            pathsWithPending = pending.map { it.filePath }.toSet(),
        )
    }
    // A session error takes precedence over a hunk error in the single banner slot.
    val editorPane: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier) {
            (sessionError ?: hunkError.value.takeIf { it.isNotEmpty() })?.let {
                // Dismiss clears only the hunk error, so a session error stays until the view
                // model clears it.
                ErrorBanner(it, Modifier.padding(AiSpacing.sm), onDismiss = { hunkError.value = "" })
            }
            // Read into a local so the when branches can smart-cast the delegated state.
            val tab = activeTab
            // The agent's proposed change to the open file takes the editor's place until it is
            // applied or rejected.
            val proposed = pending.firstOrNull { it.filePath == tab?.fullPath }
            when {
                tab == null -> EmptyStateView(
                    title = "No file open",
                    description = "Open a file from the tree, or ask the agent for a change.",
                    icon = Icons.Default.Code,
                )
                // Only the first pending edit for the open path is shown, even if several target
                // the same file.
                proposed != null -> InlineDiffOverlay(
                    originalContent = proposed.originalContent,
                    newContent = proposed.newContent,
                    onApplyHunk = { index ->
                        scope.launch {
                            // Applies one hunk by index, writing the result through the editor's
                            // external-content path and reporting failures into hunkError.
                            applyInlineHunk(store, proposed, index, fileSystem, editorVm::applyExternalContent, hunkError)
                        }
                    },
                    onRejectEdit = { vm.rejectEdit(proposed.id) },
                    modifier = Modifier.fillMaxSize(),
                )
                else -> {
                    // A new TextFieldValue is built from the tab content only when tab.id changes;
                    // while the same tab stays open the field keeps its own text and selection.
                    var fieldValue by remember(tab.id) { mutableStateOf(TextFieldValue(tab.content)) }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tab.fullPath, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, modifier = Modifier.weight(1f), maxLines = 1)
                        // Enabled only while the tab has unsaved changes.
                        GhostButton("Save", onClick = { editorVm.saveFile() }, enabled = tab.isDirty, size = AiButtonSize.Compact)
                    }
                    // Each edit updates the local field, which keeps cursor and selection, and
                    // pushes the plain text to the view model; search highlighting and scroll
                    // requests are switched off with fixed values.
                    CodeEditorPane(
                        activeTab = tab,
                        fieldValue = fieldValue,
                        onFieldValueChange = {
                            fieldValue = it
                            editorVm.updateContent(it.text)
                        },
                        wordWrap = false,
                        matchRanges = emptyList(),
                        currentMatchIdx = 0,
                        scrollToLine = null,
                        onScrollConsumed = {},
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
        }
    }
    val sideArea: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier) {
            // The rail gets every edit, not only pending ones, while apply-all and reject-all
            // iterate the pending snapshot from this composition.
            ProposedEditsRail(
                edits = edits,
                activeFilePath = activeTab?.fullPath,
                onApply = vm::applyEdit,
                onReject = vm::rejectEdit,
                onApplyAll = { pending.forEach { vm.applyEdit(it.id) } },
                onRejectAll = { pending.forEach { vm.rejectEdit(it.id) } },
                onOpenFile = { path ->
                    editorVm.openFile(path)
                    pane = SessionPane.EDITOR
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PrimaryTabRow(selectedTabIndex = sidePanel.ordinal, modifier = Modifier.weight(1f)) {
                    WorkspaceSidePanel.entries.forEach { panel ->
                        Tab(selected = panel == sidePanel, onClick = { sidePanel = panel }, text = { Text(panel.label) })
                    }
                }
                // Undo sits beside the side-panel tabs, so it is reachable whichever panel is
                // chosen.
                GhostButton("Undo last", onClick = vm::undoLast, size = AiButtonSize.Compact)
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when (sidePanel) {
                    // The embedded chat hides its sessions list.
                    WorkspaceSidePanel.Chat -> AgentChatScreen(showSessions = false)
                    WorkspaceSidePanel.Preview -> WebPreviewScreen()
                }
            }
        }
    }

    // The workspace takes all height left over after the terminal, which always spans the full
    // width below it.
    Column(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Breakpoints are exclusive upper bounds: 700.dp gives Compact, 900.dp gives Split and
            // exactly 1180.dp gives Wide.
            val layout = when {
                maxWidth < 760.dp -> WorkspaceLayout.Compact
                maxWidth < 1180.dp -> WorkspaceLayout.Split
                else -> WorkspaceLayout.Wide
            }
            when (layout) {
                // Tree and side area have fixed widths, 240.dp and 420.dp, and the editor takes
                // the remainder.
                WorkspaceLayout.Wide -> Row(Modifier.fillMaxSize()) {
                    treePane(Modifier.width(240.dp).fillMaxHeight())
                    VerticalDivider(color = AiTheme.colors.borderSubtle)
                    editorPane(Modifier.weight(1f).fillMaxHeight())
                    VerticalDivider(color = AiTheme.colors.borderSubtle)
                    sideArea(Modifier.width(420.dp).fillMaxHeight())
                }
                // Split keeps the tree beside one of the editor or the chat; Compact shows one pane.
                WorkspaceLayout.Split, WorkspaceLayout.Compact -> {
                    // Split leaves TREE out of the tabs because the tree is always shown beside
                    // them, and Compact offers every pane.
                    val panes = if (layout == WorkspaceLayout.Split) listOf(SessionPane.EDITOR, SessionPane.CHAT) else SessionPane.entries
                    // `pane` is not overwritten, so after Compact with TREE chosen is widened to
                    // Split, EDITOR shows, and narrowing again brings TREE back.
                    val shown = if (pane in panes) pane else panes.first()
                    Row(Modifier.fillMaxSize()) {
                        if (layout == WorkspaceLayout.Split) {
                            treePane(Modifier.width(220.dp).fillMaxHeight())
                            VerticalDivider(color = AiTheme.colors.borderSubtle)
                        }
                        Column(Modifier.weight(1f).fillMaxHeight()) {
                            // The selected index is taken from `shown`, not `pane`, so it always
                            // points inside `panes`.
                            PrimaryTabRow(selectedTabIndex = panes.indexOf(shown)) {
                                panes.forEach { p ->
                                    Tab(
                                        selected = p == shown,
                                        onClick = { pane = p },
                                        text = { Text(p.name.lowercase().replaceFirstChar { it.uppercase() }) },
                                    )
                                }
                            }
                            // The chosen pane fills the width and all height below the tab row.
                            val rest = Modifier.fillMaxWidth().weight(1f)
                            when (shown) {
                                SessionPane.TREE -> treePane(rest)
                                SessionPane.EDITOR -> editorPane(rest)
                                SessionPane.CHAT -> sideArea(rest)
                            }
                        }
                    }
                }
            }
        }
        // The terminal is given the active project path as its working directory and follows it
        // when the project changes.
        WorkspaceTerminalPanel(workdir = projectPath, modifier = Modifier.fillMaxWidth())
    }
}

