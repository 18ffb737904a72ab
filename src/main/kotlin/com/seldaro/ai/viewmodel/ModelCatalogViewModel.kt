/*
 * Drives the model catalogue screen through state flows. search fills results, and download either
 * starts an install or queues a ModelLicenseGate, which acceptLicense and declineLicense take off
 * the queue. install collects the manager's state flow into downloads per model id, then refreshes
 * installed. Every call launches on viewModelScope, and the flows are its only output.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelResolveResult
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.toInstallRequest
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelLicenseGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the model catalogue: searches every available [ModelSourceRegistry] source, installs an
 * entry through [modelManager] and removes an installed one. An entry whose licence needs
 * acceptance, and that [licenseAcceptanceStore] has no acceptance for, waits in [licenseGates]
 * until the user accepts or declines it; an undeclared licence is never remembered. The app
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

    /**
     * Holds the running search so the next call can cancel it; a cancelled search publishes
     * nothing, and the search that replaced it sets the flags again.
     */
    private var searchJob: Job? = null

    /** Searches the available sources for [query]; a failing source is skipped. */
    fun search(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _searching.value = true
            _error.value = null
            val found = mutableListOf<ModelCatalogEntry>()
            for (source in sourceRegistry.available()) {
                // The caught CancellationException is the one coroutines use on the JVM, so
                // rethrowing it lets cancel stop the loop; any other failure only sets error, and
                // a later failing source overwrites an earlier source's message.
                try {
                    found += source.search(query)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _error.value = "${source.displayName}: ${e.message ?: e::class.simpleName}"
                }
            }
            // Duplicate ids keep their first occurrence, so the source that comes earlier in
            // available() wins.
            _results.value = found.distinctBy { it.id }
            _searching.value = false
        }
    }

    private val _installed = MutableStateFlow<List<LocalModelInfo>>(emptyList())
    /** The models on this machine. */
    val installed: StateFlow<List<LocalModelInfo>> = _installed.asStateFlow()
    private val _downloads = MutableStateFlow<Map<String, ModelDownloadState>>(emptyMap())
    /** The latest install state per model id, while installing and after. */
    val downloads: StateFlow<Map<String, ModelDownloadState>> = _downloads.asStateFlow()
    private val _licenseGates = MutableStateFlow<List<ModelLicenseGate>>(emptyList())
    val licenseGates: StateFlow<List<ModelLicenseGate>> = _licenseGates.asStateFlow()

    fun refreshInstalled() {
        if (!modelManager.isSupported) return
        viewModelScope.launch {
            // On failure the previous list stays; without manager support the call returns before
            // launching.
            _installed.value = runCatching { modelManager.installedModels() }.getOrElse { _installed.value }
        }
    }

    /** Installs [entry], or queues its licence gate first when its licence is not yet accepted. */
    fun download(entry: ModelCatalogEntry) {
        viewModelScope.launch {
            val license = entry.license
            if (license.requiresAcceptance && !licenseAcceptanceStore.isAccepted(entry.id, license)) {
                // An UNKNOWN licence that reaches here is gated but not rememberable, so accepting
                // it skips the acceptance store.
                val gate = ModelLicenseGate(entry, license, rememberable = license != ModelLicense.UNKNOWN)
                // A gate already queued for this id keeps its place; a second tap adds nothing.
                _licenseGates.update { gates -> if (gates.any { it.entry.id == entry.id }) gates else gates + gate }
            } else {
                install(entry, acceptedAt = null)
            }
        }
    }

    /** Accepts the licence of the gated model [modelId] and installs it. */
    fun acceptLicense(modelId: String) {
        // The gate is taken off synchronously before the launch, so a second accept for the same
        // id finds none and returns.
        val gate = takeGate(modelId) ?: return
        viewModelScope.launch {
            val acceptedAt = if (gate.rememberable) {
                // The store's returned value goes into the install request as acceptedAt.
                licenseAcceptanceStore.accept(gate.entry.id, gate.license, gate.entry.sourceId, gate.entry.sourceUrl)
            } else {
                null
            }
            install(gate.entry, acceptedAt)
        }
    }

    /** Skips the gated model [modelId]. */
    fun declineLicense(modelId: String) {
        takeGate(modelId)
    }

    fun remove(modelId: String) {
        viewModelScope.launch {
            // A failed removal sets error, but the download entry is still dropped and the
            // installed list refreshed.
            runCatching { modelManager.remove(modelId) }
                .onFailure { _error.value = "Remove $modelId: ${it.message ?: it::class.simpleName}" }
            _downloads.update { it - modelId }
            refreshInstalled()
        }
    }

    private fun takeGate(modelId: String): ModelLicenseGate? {
        var taken: ModelLicenseGate? = null
        // update may run its lambda more than once when another writer races it; taken is
        // reassigned on each run, so it ends with the gate from the run that was stored.
        _licenseGates.update { gates ->
            taken = gates.firstOrNull { it.entry.id == modelId }
            gates.filterNot { it.entry.id == modelId }
        }
        return taken
    }

    // Curated entries install by id; an entry from a dynamic source is resolved by its source first.
    private suspend fun install(entry: ModelCatalogEntry, acceptedAt: Long?) {
        _downloads.update { it + (entry.id to ModelDownloadState.Checking) }
        // Suspends until the install flow completes, so refreshInstalled sees the finished model;
        // each state replaces the previous one for this id.
        installFlow(entry, acceptedAt).collect { state -> _downloads.update { it + (entry.id to state) } }
        refreshInstalled()
    }

    private suspend fun installFlow(entry: ModelCatalogEntry, acceptedAt: Long?): Flow<ModelDownloadState> {
        val source = sourceRegistry.byId(entry.sourceId)
        // Curated entries, and entries whose source is not registered, install by id through
        // download.
        if (entry.sourceId == "curated" || source == null) return modelManager.download(entry.id)
        return when (val resolved = source.resolve(entry)) {
            is ModelResolveResult.Success -> try {
                // The try covers only building the install flow; a throw there becomes a one-state
                // Error flow with the exception's message or a default text.
                modelManager.install(resolved.recommended.toInstallRequest(entry, acceptedAt, entry.task))
            } catch (e: Exception) {
                flowOf(ModelDownloadState.Error(e.message ?: "Cannot install ${entry.displayName}."))
            }
            is ModelResolveResult.Gated -> flowOf(ModelDownloadState.Error(resolved.message))
            is ModelResolveResult.Unsupported -> flowOf(ModelDownloadState.Error(resolved.reason))
            is ModelResolveResult.Failed -> flowOf(ModelDownloadState.Error(resolved.reason))
        }
    }
}
