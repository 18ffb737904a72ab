package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.workspace.WorkspaceState

// Picks the indexed directory that owns [path], using the shared ownership rule.
internal fun activeDirectory(dirs: List<IndexedDirectory>, path: String): IndexedDirectory? =
    WorkspaceState.ownerRoot(path, dirs) { it.path }
