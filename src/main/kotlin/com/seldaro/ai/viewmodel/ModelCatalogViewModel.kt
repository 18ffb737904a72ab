package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.engine.LocalModelManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the model catalogue: searches every available [ModelSourceRegistry] source. The app
 * container builds one per lookup with the download, licence and models-folder context.
 */
class ModelCatalogViewModel(
    private val sourceRegistry: ModelSourceRegistry,
    private val modelManager: LocalModelManager,
    private val licenseAcceptanceStore: LicenseAcceptanceStore,
    val daemonAvailable: Boolean,
    val modelsDir: String,
) : ViewModel() {

    private val _results = MutableStateFlow<List<ModelCatalogEntry>>(emptyList())
    val results: StateFlow<List<ModelCatalogEntry>> = _results.asStateFlow()
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var searchJob: Job? = null

    /** Searches the available sources for [query]; a failing source is skipped. */
    fun search(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _searching.value = true
            _error.value = null
            val found = mutableListOf<ModelCatalogEntry>()
            for (source in sourceRegistry.available()) {
                try {
                    found += source.search(query)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _error.value = "${source.displayName}: ${e.message ?: e::class.simpleName}"
                }
            }
            _results.value = found.distinctBy { it.id }
            _searching.value = false
        }
    }
}
