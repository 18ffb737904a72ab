/*
 * Koin builds each entry below by calling its constructor with dependencies it resolves from the
 * loaded modules.
 */
package com.seldaro.ai.di

import com.seldaro.ai.ai.routing.ConductorTraceStore
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.viewmodel.SearchViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ai.viewmodel.TerminalViewModel
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

// Registers the view models and the conductor trace store.
val viewModelModule = module {
    viewModelOf(::AppViewModel)
    viewModelOf(::SearchViewModel)
    // One shared instance for every consumer.
    single { ConductorTraceStore() }
    // Declared as single, not viewModelOf, so one AgentViewModel is shared app-wide instead of
    // scoped to each owner.
    singleOf(::AgentViewModel)
    viewModelOf(::AgentSessionViewModel)
    viewModelOf(::EditorViewModel)
    viewModelOf(::SettingsViewModel)
    viewModelOf(::TerminalViewModel)
}
