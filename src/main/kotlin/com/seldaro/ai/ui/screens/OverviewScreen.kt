/*
 * Lays out the Projects screen: totals, an indexing progress panel, the indexed-projects list and
 * add/re-index actions, all driven by flows on the Koin-provided AppViewModel and collected as
 * Compose state. Several values are handed to helper composables as State holders rather than read
 * values, so those helpers read them during their own composition. Side effects run in
 * LaunchedEffect blocks: consuming add-project requests, building a placeholder path, clearing the
 * re-indexing id when indexing ends, and routing re-index results to a snackbar. A wall-clock tick
 * keeps elapsed time moving only while indexing has a known start time.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.vector.ImageVector
import com.seldaro.ai.common.Constants
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.userHomeDirectory
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * One second between ticks; a smaller value makes the elapsed-time display recompose more often.
 */
private const val TICK_INTERVAL_MS = 1_000L

@Composable
fun OverviewScreen(
    fileSystem: FileSystem,
    onOpenProject: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val appVm = koinViewModel<AppViewModel>()
    val capabilities = koinInject<PlatformCapabilities>()
    // Composition-scoped coroutine scope, cancelled when the screen leaves composition; it is
    // passed into the directories panel.
    val scope = rememberCoroutineScope()

    // Opening a project scopes the app to it unless the caller handles it.
    val openProject = onOpenProject ?: { path: String -> appVm.scopeToProject(path) }
    // The State object is kept alongside the delegated read so it can be passed whole to
    // DirectoriesPanelContent while `directories` is read here.
    val directoriesState = appVm.directories.collectAsState()
    val directories by directoriesState
    val totalFiles by appVm.totalFileCount.collectAsState()
    val totalSymbols by appVm.totalSymbolCount.collectAsState()
    val totalChunks by appVm.totalChunkCount.collectAsState()

    val isIndexingState = appVm.isIndexing.collectAsState()
    val isIndexing by isIndexingState
    val indexingStartedAtState = appVm.indexingStartedAtMs.collectAsState()
    val indexingStartedAt by indexingStartedAtState
    // Wall-clock tick, only while indexing has a known start time.
    val nowMs = rememberWallClockTick(isIndexing && indexingStartedAt > 0L)
    val indexingCurrentFile = appVm.indexingCurrentFile.collectAsState()
    val indexingProcessed = appVm.indexingFilesProcessed.collectAsState()
    val indexingTotal = appVm.indexingFilesTotal.collectAsState()
    val error by appVm.error.collectAsState()
    val selectedDir = appVm.activeDirectory.collectAsState()

    val newDirPath = remember { mutableStateOf("") }
    val showAddDirState = remember { mutableStateOf(false) }
    var showAddDir by showAddDirState
    val addError = remember { mutableStateOf<String?>(null) }

    // Opens the add-project form when the view model requests it, then consumes the request.
    val addRequested by appVm.addProjectRequested.collectAsState()
    // Keyed on the flag, so the effect reruns whenever it changes; consuming the request keeps one
    // request from reopening the form again.
    LaunchedEffect(addRequested) {
        if (addRequested) {
            showAddDir = true
            appVm.consumeAddProjectRequest()
        }
    }

    // Example path for the path field: the user's home dir joined with "my-project",
    // keeping the default when the home dir can't be resolved or is blank.
    val placeholderPathState = remember { mutableStateOf("~/my-project") }
    var placeholderPath by placeholderPathState
    LaunchedEffect(Unit) {
        runCatching { userHomeDirectory() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { home ->
                val sep = if (home.contains('\\')) "\\" else "/"
                placeholderPath = home + sep + "my-project"
            }
    }

    // Cleared once indexing stops.
    val reindexingIdState = remember { mutableStateOf<Long?>(null) }
    var reindexingId by reindexingIdState
    // Also runs on first composition, so a stale id is dropped whenever the screen appears while
    // indexing is idle.
    LaunchedEffect(isIndexing) { if (!isIndexing) reindexingId = null }

    // Re-index results are shown in the snackbar.
    val snackbar = remember { SnackbarHostState() }
    // collect suspends for as long as this effect lives, so results are shown until the screen
    // leaves composition or appVm changes.
    LaunchedEffect(appVm) {
        appVm.reindexResults.collect(ReindexResultCollector(snackbar))
    }

    // The Box lets the snackbar overlay the scrolling column instead of scrolling with it.
    Box(modifier.fillMaxSize()) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl - AiSpacing.xs),
    ) {
        PageHeader(
            title = "Projects",
            subtitle = "Add a project, pick the one everything scopes to, and watch indexing",
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            OverviewStat("Files", totalFiles.toString(), Icons.Filled.Description, Modifier.weight(1f))
            OverviewStat("Symbols", totalSymbols.toString(), Icons.Filled.Functions, Modifier.weight(1f))
            OverviewStat("Chunks", totalChunks.toString(), Icons.AutoMirrored.Filled.FormatAlignLeft, Modifier.weight(1f))
            // Languages and Extensions are counts from static Constants, not from indexed data, so
            // they do not change with indexing.
            OverviewStat("Languages", Constants.parsedLanguages.size.toString(), Icons.Filled.Language, Modifier.weight(1f))
            OverviewStat("Extensions", Constants.supportedExtensions.size.toString(), Icons.Filled.Extension, Modifier.weight(1f))
        }

        // The progress panel exists only while indexing; it disappears as soon as the flag drops.
        if (isIndexing) {
            PanelCard(Modifier.fillMaxWidth(), "Indexing") {
                // Progress values go in as State holders, so they are read inside the helper when
                // it composes.
                indexingProgressContent(indexingTotal, indexingProcessed, indexingCurrentFile, nowMs, indexingStartedAtState)
            }
        }

        PanelCard(
            Modifier.fillMaxWidth(),
            "Indexed Projects",
            titleTrailing = { addDirToggleButton(showAddDirState) },
        ) {
            DirectoriesPanelContent(
                showAddDirState, scope, fileSystem, appVm, capabilities, newDirPath, addError, placeholderPathState,
                isIndexingState, indexingTotal, indexingProcessed, directoriesState, openProject, selectedDir, reindexingIdState,
            )
        }

        // With no directories the shortcut buttons are hidden and only the panel's own toggle can
        // open the add form.
        if (directories.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SecondaryButton(
                    text = "Add Project",
                    onClick = { showAddDir = true },
                    leadingIcon = Icons.Filled.CreateNewFolder,
                )
                // Disabled while indexing so a full re-index cannot be started on top of a running
                // one.
                SecondaryButton(
                    text = "Re-Index All",
                    onClick = { appVm.reindexAllDirectories() },
                    enabled = !isIndexing,
                    leadingIcon = Icons.Filled.Refresh,
                )
            }
        }

        error?.let { ErrorBanner(it) }
    }

    // Aligned to the bottom centre of the Box, on top of the column's content.
    SnackbarHost(
        hostState = snackbar,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(AiSpacing.lg),
    )
    }
}

/**
 * Current wall-clock time in epoch ms, refreshed every [TICK_INTERVAL_MS] while [running].
 */
@Composable
private fun rememberWallClockTick(running: Boolean): Long {
    // The initial time is captured once; later values come only from the loop below.
    var nowMs by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    if (running) {
        // The effect sits inside the if, so it leaves composition and its loop is cancelled when
        // running turns false; nowMs then keeps its last value until running turns true and a new
        // loop starts.
        LaunchedEffect(Unit) {
            while (true) {
                delay(TICK_INTERVAL_MS)
                nowMs = Clock.System.now().toEpochMilliseconds()
            }
        }
    }
    return nowMs
}
