/*
 * Holds the chat's provider and model choice as mutable flows, loads the current provider's
 * models, filters them by a search query and keeps a health map for every registered provider.
 * Health refresh starts in init from the registry's current-provider flow and reruns on each
 * change. checkCurrentProvider must be called to fill availableModels.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Model and provider selection of the chat, the current provider's models and every provider's health. */
class ModelProviderController(
    private val scope: CoroutineScope,
    private val providerRegistry: AIProviderRegistry,
    @Suppress("unused") private val settings: Settings?,
) {
    /**
     * Seeded once from the registry's current provider, or empty when there is none; nothing in
     * this class writes it afterwards.
     */
    val selectedProvider = MutableStateFlow(providerRegistry.currentProvider.value?.identifier.orEmpty())
    val selectedModel = MutableStateFlow("")

    /** True once the user picked a model; routing then leaves the model alone. */
    var hasManualModelSelection: Boolean = false
        private set

    private val _availableModels = MutableStateFlow<List<AIModel>>(emptyList())
    val availableModels: StateFlow<List<AIModel>> = _availableModels.asStateFlow()

    private val _currentProviderAvailable = MutableStateFlow(false)
    val currentProviderAvailable: StateFlow<Boolean> = _currentProviderAvailable.asStateFlow()

    private val _modelSearchQuery = MutableStateFlow("")
    val modelSearchQuery: StateFlow<String> = _modelSearchQuery.asStateFlow()

    /**
     * A blank query passes every model; otherwise the trimmed query is matched case-insensitively
     * against id, name and displayName, skipping nulls, so ' gpt ' matches 'GPT-4o'. Eager sharing
     * keeps the value current with no collector.
     */
    val filteredModels: StateFlow<List<AIModel>> = combine(_availableModels, _modelSearchQuery) { models, query ->
        if (query.isBlank()) models
        else models.filter { m -> listOfNotNull(m.id, m.name, m.displayName).any { it.contains(query.trim(), ignoreCase = true) } }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _providerHealth = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /** Provider id → whether it answered the last availability check. */
    val providerHealth: StateFlow<Map<String, Boolean>> = _providerHealth.asStateFlow()

    /**
     * currentProvider is a StateFlow, so collect runs once for its current value at start and then
     * again on each change.
     */
    init {
        // Every provider is checked when the controller starts and again whenever the chat's provider changes.
        scope.launch { providerRegistry.currentProvider.collect { refreshProviderHealthAndAwait() } }
    }

    /** Checks the current provider and loads its models. */
    fun checkCurrentProvider() {
        val provider = providerRegistry.currentProvider.value ?: return
        scope.launch {
            // A throwing availability check counts as unavailable; models are cleared when the
            // provider is unavailable and stay empty when listing fails.
            val available = runCatching { provider.isAvailable() }.getOrDefault(false)
            _currentProviderAvailable.value = available
            _availableModels.value = if (!available) emptyList() else runCatching { provider.listModels() }
                .onFailure { Logger.w(TAG, "Listing models of ${provider.identifier} failed: ${it.message}") }
                .getOrDefault(emptyList())
        }
    }

    fun selectModel(modelId: String) {
        selectedModel.value = modelId
        hasManualModelSelection = true
    }

    /** Clears the model (after a provider switch); the next send falls back to the first available model. */
    fun clearSelectedModel() {
        // The manual-pick flag stays set here, unlike in resetModelToDefault.
        selectedModel.value = ""
    }

    /** Drops a manual pick: the next send uses the first available model or the router's choice. */
    fun resetModelToDefault() {
        selectedModel.value = ""
        hasManualModelSelection = false
    }

    fun setModelSearchQuery(query: String) {
        _modelSearchQuery.value = query
    }

    fun refreshProviderHealth() {
        scope.launch { refreshProviderHealthAndAwait() }
    }

    /** Checks every provider at once and publishes the result. */
    suspend fun refreshProviderHealthAndAwait() {
        // All checks run concurrently and the call waits for every one; the whole map is replaced,
        // a throwing provider maps to false, and of two providers with the same identifier the
        // later one wins.
        _providerHealth.value = coroutineScope {
            providerRegistry.providers.map { p ->
                async { p.identifier to runCatching { p.isAvailable() }.getOrDefault(false) }
            }.awaitAll().toMap()
        }
    }

    private companion object {
        const val TAG = "ModelProviderController"
    }
}
