package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.viewmodel.SearchViewModel
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each call builds a new SearchViewModel; all four dependencies must already be registered in the
 * scope, or get throws.
 */
class SearchViewModelOf : Function2<Scope, ParametersHolder, ViewModel> {

    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ViewModel = SearchViewModel(
        scope.get<AppDataRepository>(),
        scope.get<SemanticSearch>(),
        scope.get<EmbeddingProviderRegistry>(),
        scope.get<WorkspaceState>()
    )
}
