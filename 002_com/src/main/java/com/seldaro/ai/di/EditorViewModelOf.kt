package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.viewmodel.EditorViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EditorViewModelOf : Function2<Scope, ParametersHolder, ViewModel> {

    /**
     * A fresh EditorViewModel per call, sharing whatever repository and file system the scope
     * supplies.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ViewModel = EditorViewModel(
        scope.get<AppDataRepository>(),
        scope.get<FileSystem>()
    )
}
