/*
 * Builds the code editor screen: a file tree on the left, then an error banner, tabs, toolbar,
 * find bar, code pane and outline in the middle, and a status bar at the bottom. Open tabs, the
 * active tab, the saving flag and errors come from EditorViewModel flows. The text being edited
 * lives locally in fieldValue, and each text change is also pushed to vm.updateContent. Undo and
 * redo history is kept per active tab id and capped at 100 entries. Find matches are recomputed
 * from the text and the find options, and they drive highlighting, navigation and replace.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.screens.editor.CodeEditorPane
import com.seldaro.ai.ui.screens.editor.EditorStatusBar
import com.seldaro.ai.ui.screens.editor.EditorTabBar
import com.seldaro.ai.ui.screens.editor.EditorToolbar
import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.FileTreePane
import com.seldaro.ai.ui.screens.editor.FindReplaceBar
import com.seldaro.ai.ui.screens.editor.OutlinePanel
import com.seldaro.ai.ui.screens.editor.TreeSearchOptions
import com.seldaro.ai.ui.screens.editor.expandedDirsSaver
import com.seldaro.ai.ui.screens.editor.findMatchRanges
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.EditorViewModel
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import kotlin.collections.ArrayDeque

/**
 * Delegates straight to AiPalette.language and passes a null language through unchanged.
 */
public fun languageColor(language: String?): Color {
    return AiPalette.language(language)
}

@Composable
public fun EditorScreen(
    repository: AppDataRepository,
    fileSystem: FileSystem,
    modifier: Modifier = Modifier,
    vm: EditorViewModel = koinViewModel(),
) {
  // Saves, file opens and tree loads run in this scope, so they are cancelled when the screen
  // leaves composition.
  val scope = rememberCoroutineScope()
  val openTabs by vm.openTabs.collectAsState()
  val activeTab by vm.activeTab.collectAsState()
  val isSaving by vm.isSaving.collectAsState()
  val editorError by vm.error.collectAsState()
  // Kept as a State object so editorScreenLoadTree can write the loaded roots into it; plain
  // remember means the tree is not saved and is loaded again by the effect below.
  val treeRootsState = remember { mutableStateOf(emptyList<TreeNode>()) }
  var treeRoots by treeRootsState
  // Unlike the tree roots, the expanded directory paths survive recreation through
  // expandedDirsSaver.
  val expandedDirsState = rememberSaveable(stateSaver = expandedDirsSaver) { mutableStateOf(emptySet<String>()) }
  var expandedDirs by expandedDirsState
  var treeSearch by rememberSaveable { mutableStateOf("") }
  var treeSearchCaseSensitive by rememberSaveable { mutableStateOf(false) }
  var treeSearchRegex by rememberSaveable { mutableStateOf(false) }
  var treeSearchInPaths by rememberSaveable { mutableStateOf(false) }
  // Rebuilt on every recomposition from the three saveable flags.
  val treeSearchOptions = TreeSearchOptions(treeSearchCaseSensitive, treeSearchRegex, treeSearchInPaths)

  // Reloads the file tree from the repository, keeping the expanded directories.
  fun refreshTree() {
    // The expanded set is read when the load runs; new roots are expanded.
    editorScreenLoadTree(scope, repository, expandedDirsState, treeRootsState)
  }

  // The Unit key makes the first tree load run once, when the screen enters composition.
  LaunchedEffect(Unit) {
    refreshTree()
  }

  // The find, wrap and outline state uses plain remember, so unlike the tree search it resets when
  // the screen is recreated.
  var showFind by remember { mutableStateOf(false) }
  var wordWrap by remember { mutableStateOf(true) }
  var showOutline by remember { mutableStateOf(true) }
  var findQuery by remember { mutableStateOf("") }
  var replaceText by remember { mutableStateOf("") }
  var matchCase by remember { mutableStateOf(false) }
  var wholeWord by remember { mutableStateOf(false) }
  var useRegex by remember { mutableStateOf(false) }
  var curMatch by remember { mutableStateOf(0) }
  // Holds a pending scroll request as a zero-based line; CodeEditorPane gets a callback that sets
  // it back to null once handled.
  var scrollToLine by remember { mutableStateOf<Int?>(null) }
  // Keyed by the tab id, so switching tabs rebuilds the value from that tab's content with the
  // cursor at 0. Content changes on the same tab do not reset it, which is why the external reload
  // effect below exists.
  var fieldValue by remember(activeTab?.id) { mutableStateOf(TextFieldValue(activeTab?.content ?: "")) }
  val externalReloadTick by vm.externalReloadTick.collectAsState()
  val externalReloadPath by vm.externalReloadPath.collectAsState()
  // Keyed on a tick, not the path, so each reload event runs even when the same file changes
  // twice.
  LaunchedEffect(externalReloadTick) {
    // Picks up the file's new content when it was changed outside the editor.
    val tab = activeTab
    if (tab != null && externalReloadPath == tab.fullPath) {
      fieldValue = TextFieldValue(tab.content)
    }
  }
  val pendingScrollLine by vm.pendingScrollLine.collectAsState()
  // Copies the view model's requested line into the local scroll request, then consumes it so a
  // later request for the same line fires again.
  LaunchedEffect(pendingScrollLine) {
    val line = pendingScrollLine ?: return@LaunchedEffect
    scrollToLine = line
    vm.consumePendingScroll()
  }
  // Keyed by tab id, so switching tabs throws away the previous tab's undo and redo history.
  val undoStack = remember(activeTab?.id) { ArrayDeque<TextFieldValue>() }
  val redoStack = remember(activeTab?.id) { ArrayDeque<TextFieldValue>() }
  val undoCap = 100
  // Must run before fieldValue is replaced, because it snapshots the current value. It also clears
  // redo, since a new edit starts a new branch of history. When the 101st entry is pushed, the
  // oldest is dropped.
  fun recordEdit() {
    undoStack.addLast(fieldValue)
    if (undoStack.size > undoCap) undoStack.removeFirst()
    redoStack.clear()
  }
  var showSavedFlash by remember { mutableStateOf(false) }
  var wasSaving by remember { mutableStateOf(false) }
  // The flash is set only on a true-to-false change of isSaving; wasSaving starts false, so the
  // first false value does not flash.
  LaunchedEffect(isSaving) {
    if (wasSaving && !isSaving) {
      showSavedFlash = true
    }
    wasSaving = isSaving
  }

  // Recomputed only when the query, the text or one of the three options changes.
  val matchRanges = remember(findQuery, fieldValue.text, matchCase, wholeWord, useRegex) {
    findMatchRanges(fieldValue.text, findQuery, matchCase, wholeWord, useRegex)
  }

  // Saves the local fieldValue text under the tab's path, and does nothing when no tab is active.
  fun saveActive() {
    val tab = activeTab ?: return
    scope.launch {
      vm.saveFile(tab.fullPath, fieldValue.text)
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || !(event.isCtrlPressed || event.isMetaPressed)) {
          return@onKeyEvent false
        }
        when (event.key) {
          Key.S -> {
            saveActive()
            true
          }
          Key.F -> {
            showFind = !showFind
            true
          }
          Key.Z -> {
            // Undo pushes the current value onto redo before restoring, and tells the view model
            // about the restored text. It returns true even when the stack is empty, so the
            // shortcut is consumed either way.
            val previous = undoStack.removeLastOrNull()
            if (previous != null) {
              redoStack.addLast(fieldValue)
              fieldValue = previous
              vm.updateContent(previous.text)
            }
            true
          }
          Key.Y -> {
            // Redo pushes onto the undo stack directly instead of calling recordEdit, because
            // recordEdit would clear the redo stack. The 100-entry cap is applied here as well.
            val next = redoStack.removeLastOrNull()
            if (next != null) {
              undoStack.addLast(fieldValue)
              if (undoStack.size > undoCap) undoStack.removeFirst()
              fieldValue = next
              vm.updateContent(next.text)
            }
            true
          }
          else -> false
        }
      }
  ) {
    // The weight lets this row take all the height left over after the bottom divider and status
    // bar.
    Row(Modifier.weight(1f)) {
      // Toggling a directory adds its path to the expanded set or removes it; picking a file
      // launches vm.openFile. The last callback reloads the tree.
      FileTreePane(
        treeRoots,
        expandedDirs,
        treeSearch,
        treeSearchOptions,
        activeTab?.fullPath,
        { path -> expandedDirs = if (path in expandedDirs) expandedDirs - path else expandedDirs + path },
        { path -> scope.launch { vm.openFile(path) } },
        { treeSearch = it },
        { treeSearchCaseSensitive = !treeSearchCaseSensitive },
        { treeSearchRegex = !treeSearchRegex },
        { treeSearchInPaths = !treeSearchInPaths },
        ::refreshTree,
        Modifier.width(220.dp).fillMaxHeight(),
      )
      VerticalDivider(color = AiTheme.colors.border)
      Column(Modifier.weight(1f).fillMaxHeight()) {
        // The elvis fallback is needed because a delegated property cannot be smart-cast after the
        // null check.
        if (editorError != null) {
          ErrorBanner(
            editorError ?: "",
            Modifier.padding(AiSpacing.sm),
            onDismiss = { vm.clearError() },
          )
        }
        if (openTabs.isNotEmpty()) {
          EditorTabBar(
            openTabs,
            activeTab?.id,
            { id -> vm.selectTab(id) },
            { id -> vm.closeTab(id) },
          )
          HorizontalDivider(color = AiTheme.colors.border)
        }
        EditorToolbar(
          activeTab,
          isSaving,
          showFind,
          wordWrap,
          showOutline,
          { saveActive() },
          { showFind = !showFind },
          { wordWrap = !wordWrap },
          { showOutline = !showOutline },
        )
        HorizontalDivider(color = AiTheme.colors.border)
        AnimatedVisibility(
          visible = showFind,
          enter = expandVertically(),
          exit = shrinkVertically(),
        ) {
          // Previous and next wrap around the matches.
          val navigate: (Int) -> Unit = { index ->
            curMatch = index
            matchRanges.getOrNull(index)?.let { range ->
              scrollToLine = fieldValue.text.take(range.first).count { it == '\n' }
            }
          }
          // Replace all applies the ranges from the last to the first, so each replacement leaves
          // the earlier offsets valid. It is recorded as one undo step. Changing the query resets
          // the current match to 0.
          FindReplaceBar(
            findQuery = findQuery,
            onFindChange = {
              findQuery = it
              curMatch = 0
            },
            replaceText = replaceText,
            onReplaceChange = { replaceText = it },
            matchCase = matchCase,
            onToggleCase = { matchCase = !matchCase },
            wholeWord = wholeWord,
            onToggleWord = { wholeWord = !wholeWord },
            useRegex = useRegex,
            onToggleRegex = { useRegex = !useRegex },
            matchCount = matchRanges.size,
            currentMatch = curMatch,
            onPrev = { if (matchRanges.isNotEmpty()) navigate((curMatch - 1 + matchRanges.size) % matchRanges.size) },
            onNext = { if (matchRanges.isNotEmpty()) navigate((curMatch + 1) % matchRanges.size) },
            onReplace = {
              matchRanges.getOrNull(curMatch)?.let { range ->
                val newText = fieldValue.text.replaceRange(range, replaceText)
                // The new TextFieldValue places the cursor at offset 0.
                recordEdit()
                // Only the current match is replaced; the match list is then recomputed from the
                // new text, while curMatch keeps its index.
                fieldValue = TextFieldValue(newText)
                vm.updateContent(newText)
              }
            },
            onReplaceAll = {
              val newText = matchRanges
                .sortedByDescending { it.first }
                .fold(fieldValue.text) { text, range -> text.replaceRange(range, replaceText) }
              recordEdit()
              fieldValue = TextFieldValue(newText)
              vm.updateContent(newText)
            },
            onClose = { showFind = false },
          )
        }
        if (activeTab != null) {
          Row(Modifier.weight(1f)) {
            // The not-null assertion is needed because activeTab is a delegated property and is
            // not smart-cast by the check above.
            CodeEditorPane(
              activeTab!!,
              fieldValue,
              { newValue ->
                if (newValue.text != fieldValue.text) {
                  // Only real text changes are recorded and sent to the view model; cursor or
                  // selection moves just update fieldValue.
                  recordEdit()
                  vm.updateContent(newValue.text)
                }
                fieldValue = newValue
              },
              wordWrap,
              matchRanges,
              curMatch,
              scrollToLine,
              { scrollToLine = null },
              Modifier.weight(1f).fillMaxHeight(),
            )
            if (showOutline) {
              VerticalDivider(color = AiTheme.colors.border)
              // Picking an outline entry reuses the same scroll request that find navigation uses.
              OutlinePanel(
                activeTab!!.fullPath,
                repository,
                { line -> scrollToLine = line },
                Modifier.width(200.dp).fillMaxHeight(),
              )
            }
          }
        } else {
          // Shown in place of the editor row whenever no tab is active.
          Box(Modifier.weight(1f).fillMaxWidth()) {
            EmptyStateView(
              "No file open",
              "Select a file from the Explorer to start editing",
              Icons.Default.Code,
            ) {
              Text("Ctrl+S saves, Ctrl+F finds in the file")
            }
          }
        }
      }
    }
    HorizontalDivider(color = AiTheme.colors.border)
    // The size is the UTF-8 byte count of the tab's content as held by the view model, or null
    // with no tab. The dirty flag defaults to false.
    EditorStatusBar(
      fieldValue,
      activeTab?.language,
      activeTab?.content?.encodeToByteArray()?.size,
      activeTab?.isDirty ?: false,
      isSaving,
      showSavedFlash,
    )
  }
}
