/*
 * Keeps the set of ready installed model ids and the pending licence prompts as StateFlows.
 * installTinyStack either queues a gate or downloads each missing entry in turn. acceptLicense and
 * declineLicense remove a gate through takeGate. Every finished download ends with refresh
 * re-reading the manager's installed list.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Installs catalogue models through [manager] and reports the installed ids in [installed].
 * An entry whose licence needs acceptance, and that [licenseStore] has no acceptance for, waits
 * in [licenseGates] until the user accepts ([acceptLicense]) or declines ([declineLicense]) it;
 * an accepted licence is remembered in the store, except an undeclared one, which is asked every
 * time. [modelsDir] is the folder the models live in.
 */
class ModelDownloadController(
    private val manager: LocalModelManager,
    private val licenseStore: LicenseAcceptanceStore?,
    val modelsDir: String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val _installed = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = _installed.asStateFlow()

    private val _licenseGates = MutableStateFlow<List<ModelLicenseGate>>(emptyList())
    val licenseGates: StateFlow<List<ModelLicenseGate>> = _licenseGates.asStateFlow()

    val isSupported: Boolean get() = manager.isSupported

    init {
        if (manager.isSupported) scope.launch { refresh() }
    }

    /** Installs every Tiny Stack model not yet installed; licence-gated ones wait for the user. */
    fun installTinyStack() {
        // Entries are handled one after another in a single coroutine, so each download finishes
        // before the next entry is checked.
        scope.launch {
            for (entry in LocalModelCatalog.TINY_STACK) {
                if (entry.id in _installed.value) continue
                val license = entry.license
                if (license.requiresAcceptance && licenseStore?.isAccepted(entry.id, license) != true) {
                    // An UNKNOWN licence gets a non-rememberable gate, so accepting it writes
                    // nothing to licenseStore.
                    val gate = ModelLicenseGate(entry, license, rememberable = license != ModelLicense.UNKNOWN)
                    // A model already waiting keeps its one gate, so repeated calls never add
                    // duplicates.
                    _licenseGates.update { gates -> if (gates.any { it.entry.id == entry.id }) gates else gates + gate }
                } else {
                    download(entry)
                }
            }
        }
    }

    /** Accepts the licence of the gated model [modelId] and installs it. */
    fun acceptLicense(modelId: String) {
        // A second accept, or a decline, for the same id finds no gate and returns, so one gate
        // leads to at most one download.
        val gate = takeGate(modelId) ?: return
        scope.launch {
            if (gate.rememberable) licenseStore?.accept(gate.entry.id, gate.license, gate.entry.sourceId, gate.entry.sourceUrl)
            download(gate.entry)
        }
    }

    /** Skips the gated model [modelId]. */
    fun declineLicense(modelId: String) {
        takeGate(modelId)
    }

    private fun takeGate(modelId: String): ModelLicenseGate? {
        var taken: ModelLicenseGate? = null
        // update may run this lambda more than once under contention. taken is overwritten on each
        // run and ends as the gate from the attempt that was stored.
        _licenseGates.update { gates ->
            taken = gates.firstOrNull { it.entry.id == modelId }
            gates.filterNot { it.entry.id == modelId }
        }
        return taken
    }

    private suspend fun download(entry: ModelCatalogEntry) {
        // The download flow is collected to completion. An Error state is only logged, and refresh
        // runs either way.
        manager.download(entry.id).collect { state ->
            if (state is ModelDownloadState.Error) Logger.w(TAG, "install of ${entry.id} failed: ${state.message}")
        }
        refresh()
    }

    private suspend fun refresh() {
        // Only models reporting isReady count as installed. If installedModels throws, the
        // previous set is kept rather than cleared.
        _installed.value = runCatching { manager.installedModels().filter { it.isReady }.map { it.id }.toSet() }
            .getOrElse { _installed.value }
    }

    private companion object {
        const val TAG = "ModelDownloadController"
    }
}
