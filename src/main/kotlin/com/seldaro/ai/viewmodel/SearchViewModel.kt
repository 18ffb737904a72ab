package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.HybridSearchResult
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.workspace.WorkspaceState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
class SearchViewModel(
    private val repository: AppDataRepository,
    private val semanticSearch: SemanticSearch,
    embeddingRegistry: EmbeddingProviderRegistry,
    private val workspaceState: WorkspaceState? = null,
) : ViewModel() {

    /**
     * Writing here goes through the debounce in init. search() also sets it but runs at once.
     */
    val searchQuery = MutableStateFlow("")

    private val _searchType = MutableStateFlow(SearchType.TEXT)
    val searchType: StateFlow<SearchType> = _searchType.asStateFlow()

    private val _hybridResults = MutableStateFlow<List<HybridSearchResult>>(emptyList())
    val hybridResults: StateFlow<List<HybridSearchResult>> = _hybridResults.asStateFlow()

    /**
     * The semantic provider id reported by the most recent text search,
     * or null when none was reported.
     */
    private val _semanticProviderId = MutableStateFlow<String?>(null)
    val semanticProviderId: StateFlow<String?> = _semanticProviderId.asStateFlow()

    /** Whether the embedding registry reports support on this platform. */
    val semanticSupported: Boolean = embeddingRegistry.supported

    private val _symbolResults = MutableStateFlow<List<SymbolSearchResult>>(emptyList())
    val symbolResults: StateFlow<List<SymbolSearchResult>> = _symbolResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _languageFilter = MutableStateFlow<String?>(null)
    val languageFilter: StateFlow<String?> = _languageFilter.asStateFlow()

    private val _kindFilter = MutableStateFlow<String?>(null)
    val kindFilter: StateFlow<String?> = _kindFilter.asStateFlow()

    /**
     * The active project this search is scoped to, resolved from
     * [WorkspaceState.activeProjectPath]. Null = the whole workspace (no project
     * resolves under the current path — see [WorkspaceState.ownerRoot]).
     */
    private val _scopedProject = MutableStateFlow<IndexedDirectory?>(null)
    val scopedProject: StateFlow<IndexedDirectory?> = _scopedProject.asStateFlow()

    private var searchJob: Job? = null

    init {
        workspaceState?.let { ws ->
            viewModelScope.launch {
                ws.activeProjectPath.collect { path ->
                    val dirs = try { repository.fetchAllDirectories() } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        emptyList()
                    }
                    val project = WorkspaceState.ownerRoot(path, dirs) { it.path }
                    // Same id, including null to null, means the scope did not change, so the
                    // running search is left alone.
                    if (project?.id == _scopedProject.value?.id) return@collect
                    _scopedProject.value = project
                    // Re-run the current search against the new scope, same as
                    // the language/kind filters.
                    val q = searchQuery.value
                    if (q.isNotBlank()) {
                        searchJob?.cancel()
                        searchJob = viewModelScope.launch { executeSearch(q) }
                    }
                }
            }
        }

        // Typed queries wait 300 ms and skip repeats. collectLatest cancels a search still running
        // when a newer query arrives.
        viewModelScope.launch {
            searchQuery
                .debounce(300)
                .distinctUntilChanged()
                .collectLatest { query ->
                    if (query.isBlank()) {
                        // collectLatest may have cancelled a search before it reset isSearching,
                        // so the blank branch clears every result flag itself.
                        _hybridResults.value = emptyList()
                        _symbolResults.value = emptyList()
                        _error.value = null
                        _isSearching.value = false
                        return@collectLatest
                    }
                    executeSearch(query)
                }
        }
    }

    fun search(query: String) {
        searchQuery.value = query
        // Cancel the previous explicit search so its results cannot overwrite the newer ones.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            executeSearch(query)
        }
    }

    fun setSearchType(type: SearchType) {
        _searchType.value = type
        val query = searchQuery.value
        // A blank query has nothing to refresh; the new type applies to the next search.
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                executeSearch(query)
            }
        }
    }

    fun setLanguageFilter(language: String?) {
        _languageFilter.value = language
        val query = searchQuery.value
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                executeSearch(query)
            }
        }
    }

    fun setKindFilter(kind: String?) {
        _kindFilter.value = kind
        val query = searchQuery.value
        if (query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                executeSearch(query)
            }
        }
    }

    fun clearSearch() {
        // The cancelled search leaves isSearching set, so it is reset here too.
        searchQuery.value = ""
        searchJob?.cancel()
        _hybridResults.value = emptyList()
        _symbolResults.value = emptyList()
        _error.value = null
        _isSearching.value = false
    }

    private suspend fun executeSearch(query: String) {
        if (query.isBlank()) return

        _isSearching.value = true
        _error.value = null

        try {
            // The type is read when the search runs. Only that type's result list is replaced, and
            // the other keeps its last contents.
            when (_searchType.value) {
                SearchType.TEXT -> {
                    val outcome = semanticSearch.hybridSearch(
                        query = query,
                        projectId = _scopedProject.value?.id,
                        limit = HYBRID_RESULT_LIMIT,
                        language = _languageFilter.value,
                    )
                    _hybridResults.value = outcome.results
                    _semanticProviderId.value = outcome.semanticProviderId
                }
                SearchType.SYMBOLS -> {
                    _symbolResults.value = repository.searchSymbols(
                        query = query,
                        kind = _kindFilter.value,
                        directoryId = _scopedProject.value?.id,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrow so a superseded search ends quietly instead of reporting an error.
            // isSearching is then left for the replacing search to reset.
            throw e
        } catch (e: Exception) {
            // Earlier results are kept; only the error message changes.
            _error.value = "Search failed: ${e.message}"
        }

        _isSearching.value = false
    }

    private companion object {
        /**
         * Maximum number of hybrid results requested per text search.
         */
        const val HYBRID_RESULT_LIMIT = 50
    }
}
