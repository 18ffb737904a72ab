/*
 * Fills the indexed-directories card with an optional add-directory form, followed by either an
 * empty state or the list of directories. Every piece of state arrives as a holder owned by the
 * caller, so the form's visibility, typed path, error and reindex target outlive this composable.
 * Submitting, by the Go key or the button, goes through attemptAdd, which receives the holders
 * themselves rather than their values. Picking a folder runs fileSystem.pickDirectory in the
 * caller's scope, and reindex and remove go to AppViewModel by directory id. While an indexing
 * pass runs, the add button reports progress.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── Panel card: Indexed Directories ─────────────────────────────────────────

/** Panel card content: the add-directory form, the empty state and the list of indexed directories. */
@Composable
internal fun ColumnScope.DirectoriesPanelContent(
    showAddDirState: MutableState<Boolean>,
    scope: CoroutineScope,
    fileSystem: FileSystem,
    appVm: AppViewModel,
    capabilities: PlatformCapabilities,
    newDirPathState: MutableState<String>,
    addErrorState: MutableState<String?>,
    placeholderPathState: MutableState<String>,
    isIndexingState: State<Boolean>,
    filesTotalState: State<Int>,
    filesProcessedState: State<Int>,
    directoriesState: State<List<IndexedDirectory>>,
    onOpenProject: (String) -> Unit,
    activeDirectoryState: State<IndexedDirectory?>,
    reindexingIdState: MutableState<Long?>,
) {
    // Delegated vars read and write the caller-owned state holders, so edits made here reach the
    // caller and also trigger recomposition.
    var showAddDir by showAddDirState
    // newDirPath and addError are written here, by the text field and by the picker.
    var newDirPath by newDirPathState
    var addError by addErrorState
    // The read-only holders are delegated with val, since this composable only reads them.
    val placeholderPath by placeholderPathState
    val isIndexing by isIndexingState
    // filesTotal and filesProcessed feed only the percentage in the add button label.
    val filesTotal by filesTotalState
    val filesProcessed by filesProcessedState
    val directories by directoriesState
    val activeDirectory by activeDirectoryState
    // reindexingId is writable because the reindex callback below records which row started a
    // pass.
    var reindexingId by reindexingIdState

    // Add directory form
    if (showAddDir) {
        // The path field, the optional Browse button and the add button share one row, with the
        // field taking the spare width.
        Row(
            modifier = Modifier.padding(vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every keystroke clears addError, so an old message does not stay under an edited
            // path. The Go key and the add button pass the same holders to attemptAdd.
            OutlinedTextField(
                value = newDirPath,
                onValueChange = {
                    newDirPath = it
                    addError = null
                },
                modifier = Modifier.weight(1f),
                textStyle = AiTheme.type.code,
                label = { Text("Directory path") },
                placeholder = { Text(placeholderPath, style = AiTheme.type.code) },
                isError = addError != null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    attemptAdd(scope, newDirPathState, addErrorState, appVm, fileSystem, showAddDirState)
                }),
                singleLine = true,
            )
            // The Browse button is left out entirely on platforms that can't pick a local
            // directory, so the path must be typed there.
            if (capabilities.canPickLocalDirectory) {
                // Browse fills the same path field the user can type into; submitting still goes
                // through the add button or the Go key.
                SecondaryButton(
                    "Browse",
                    {
                        // Let the user pick a local directory and fill it into the path field
                        scope.launch {
                            // The pick runs in a coroutine launched from the click, so the field
                            // updates only after the picker returns.
                            val picked = fileSystem.pickDirectory()
                            // Null means no directory was picked, so the typed path and any error
                            // are kept as they are.
                            if (picked != null) {
                                newDirPath = picked
                                // Cleared for the same reason as in onValueChange: the error
                                // belonged to the previous path.
                                addError = null
                            }
                        }
                    },
                    leadingIcon = Icons.Default.FolderOpen,
                )
            }
            val addLabel = if (isIndexing) {
                // Converts to Float before dividing so integer division doesn't floor the ratio to
                // 0. The guard keeps an empty total from dividing by zero. For example, 37 of 120
                // files gives 30.83, which toInt() truncates to 30%.
                val pct = if (filesTotal > 0) (filesProcessed.toFloat() / filesTotal * 100).toInt() else 0
                "Indexing… ($pct%)"
            } else {
                "Add & Index"
            }
            // The button is disabled while the path is blank, and its loading flag follows
            // isIndexing, together with the percentage label built above.
            PrimaryButton(
                addLabel,
                { attemptAdd(scope, newDirPathState, addErrorState, appVm, fileSystem, showAddDirState) },
                enabled = newDirPath.isNotBlank(),
                loading = isIndexing,
            )
        }
        // Shown only while an error is set. Any edit or successful pick clears it.
        addError?.let { msg ->
            Text(
                msg,
                modifier = Modifier.padding(start = AiSpacing.xs, top = 2.dp),
                color = AiTheme.colors.danger.fg,
                style = AiTheme.type.caption,
            )
        }
        // This notice sits under the form only while a pass runs, alongside the progress shown on
        // the button.
        if (isIndexing) {
            Text(
                "Wait for the current index pass to finish before adding another directory.",
                modifier = Modifier.padding(start = AiSpacing.xs, top = 2.dp),
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }

    // Directories list or empty state
    if (directories.isEmpty()) {
        // The empty state centres an icon, a message and a button that opens the add form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AiSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // The icon is decorative, so it has no content description; the text below carries the
            // message.
            Icon(
                imageVector = Icons.Default.CreateNewFolder,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = AiTheme.colors.textTertiary,
            )
            Text(
                "No directories indexed yet.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
            // The empty state's only action opens the same add form shown above.
            GhostButton(
                "Add a directory to get started",
                { showAddDir = true },
            )
        }
    } else {
        // This is a plain Column rather than a lazy list, so every directory row is composed at
        // once.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each row gets the directory, whether it is the active one (matched by id), whether
            // its reindex spinner shows, and callbacks to open its path, reindex it and remove it.
            directories.forEachIndexed { index, dir ->
                DirectoryRow(
                    dir,
                    activeDirectory?.id == dir.id,
                    isIndexing && reindexingId == dir.id,
                    { onOpenProject(dir.path) },
                    {
                        // The id is set before the reindex starts so this row's spinner shows for
                        // that pass. A stale id left here afterwards does no harm, because the
                        // spinner also needs isIndexing.
                        reindexingId = dir.id
                        // Reindex and removal are passed only the directory id; this composable
                        // never edits the directories list itself.
                        appVm.reindexDirectory(dir.id)
                    },
                    { appVm.removeDirectory(dir.id) },
                )
                // Draws dividers only between rows, so n directories get n − 1 dividers and none
                // after the last.
                if (index < directories.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = AiSpacing.xs),
                        color = AiTheme.colors.borderSubtle,
                    )
                }
            }
        }
    }
}
