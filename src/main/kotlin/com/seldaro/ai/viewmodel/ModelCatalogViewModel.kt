package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.engine.LocalModelManager

/**
 * The model catalogue's view model: the model sources to browse, the local model manager that
 * installs into [modelsDir], and the licence acceptances. [daemonAvailable] tells whether a local
 * Ollama daemon can be reached on this platform.
 */
class ModelCatalogViewModel(
    val sourceRegistry: ModelSourceRegistry,
    val modelManager: LocalModelManager,
    val licenseAcceptanceStore: LicenseAcceptanceStore,
    val daemonAvailable: Boolean,
    val modelsDir: String,
) : ViewModel()
