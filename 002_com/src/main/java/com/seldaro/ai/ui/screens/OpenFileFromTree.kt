package com.seldaro.ai.ui.screens

import com.seldaro.ai.viewmodel.EditorViewModel

/**
 * Opens the file at [path] via the view-model.
 */
internal fun openFileFromTree(vm: EditorViewModel, path: String) {
    // Opening is left to the view-model, and no screen state changes here.
    vm.openFile(path)
}
