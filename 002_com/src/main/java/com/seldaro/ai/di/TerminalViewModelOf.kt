package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.viewmodel.TerminalViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TerminalViewModelOf : Function2<Scope, ParametersHolder, ViewModel> {

    /**
     * Only a ProcessRunner is needed; the passed parameters are never read.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ViewModel = TerminalViewModel(
        scope.get<ProcessRunner>()
    )
}
