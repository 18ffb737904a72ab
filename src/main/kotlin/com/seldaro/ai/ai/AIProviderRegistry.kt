/*
 * Lists providers, exposes the current one as a StateFlow, and switches by identifier.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.StateFlow

interface AIProviderRegistry {
    val providers: List<AIProvider>
    val currentProvider: StateFlow<AIProvider?>
    fun switchProvider(identifier: String): Boolean
}
