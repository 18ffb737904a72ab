package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import org.koin.core.definition.Definition

/**
 * Declared as Definition<ViewModel>, so the result is typed as ViewModel rather than AppViewModel.
 */
internal val AppViewModelDefinition: Definition<ViewModel> = {
    AppViewModel(
        appDataRepository = get(),
        fileIndexer = get(),
        fileSystem = get(),
        fileWatcher = get(),
        learnFromPr = get(),
        settings = get(),
        workspaceState = get(),
        stalenessRegistry = get(),
    )
}
