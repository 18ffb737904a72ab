package com.seldaro.ai.ui.screens

import androidx.compose.runtime.State

import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState

/**
 * Handles paths dropped on the code home screen: classifies each path as file
 * or directory, plans the drop against the already indexed [directories],
 * indexes the planned directories and, when the plan names a project, opens it,
 * reveals the planned file and navigates to the agent session.
 */
internal suspend fun DroppedPathsHandler(
    paths: List<String>,
    fileSystem: FileSystem,
    directories: State<List<IndexedDirectory>>,
    appVm: AppViewModel,
    workspace: WorkspaceState,
    onNavigate: (SidebarItem) -> Unit,
) {
    // Each path is checked against the file system once, before planning. planDrop sees only these
    // flags.
    val entries = paths.map { path ->
        DroppedEntry(path = path, isDirectory = isDirectoryPath(fileSystem, path))
    }

    val existingDirs = directories.value.map { it.path }
    // Already indexed directories are matched by path string alone.
    val plan = planDrop(entries, existingDirs)

    // Indexing comes before the early return, so it runs even when no project is opened.
    for (dir in plan.directoriesToIndex) {
        appVm.addDirectory(dir)
    }

    // Nothing more to do when the plan names no project to open.
    val target = plan.projectToOpen ?: return
    workspace.openProject(target)

    // The reveal is requested only after the project is opened.
    plan.fileToReveal?.let { file -> workspace.requestRevealFile(file) }
    onNavigate(SidebarItem.AGENT_SESSION)
}
