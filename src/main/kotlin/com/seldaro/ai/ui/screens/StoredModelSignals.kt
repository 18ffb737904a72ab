/*
 * Pairs two flags for a stored provider key and Ollama URL.
 */
package com.seldaro.ai.ui.screens

data class StoredModelSignals(
    val hasProviderKey: Boolean,
    val hasOllamaUrl: Boolean
)
