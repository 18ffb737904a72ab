package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AgentSessionViewModelOf : Function2<Scope, ParametersHolder, ViewModel> {

    /**
     * Resolves the four constructor dependencies from the Koin scope on every call; the passed
     * parameters are never read.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ViewModel = AgentSessionViewModel(
        scope.get<PendingEditsStore>(),
        scope.get<FileSystem>(),
        scope.get<Settings>(),
        scope.get<InlineEditService>()
    )
}
