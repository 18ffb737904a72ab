/*
 * Narrows the provider's registry entries to usable candidates, then applies one pick rule per
 * task class.
 */
package com.seldaro.ai.ai.routing

import com.seldaro.ai.ai.ModelRegistry

/**
 * Picks a tool-capable chat model of one cloud provider from [ModelRegistry] for a [TaskClass]:
 * the cheapest for trivial work, a reasoning model (else the priciest) for reasoning, and the
 * largest context window otherwise. Null when the registry knows no fitting model.
 */
object RegistryModelChooser {
    fun chooseCloudModel(providerId: String, taskClass: TaskClass, needsVision: Boolean = false): String? {
        val candidates = ModelRegistry.getByProvider(providerId)
            .filter { it.contextWindowTokens > 0 && it.supportsTools && (!needsVision || it.supportsVision) }
        val pick = when (taskClass) {
            TaskClass.TRIVIAL -> candidates.minByOrNull { it.inputPricePerMToken }
            // This takes the first reasoning model in registry order, whatever its price. Only
            // when there is none does it fall back to the highest input price.
            TaskClass.REASONING -> candidates.firstOrNull { it.isReasoningModel }
                ?: candidates.maxByOrNull { it.inputPricePerMToken }
            else -> candidates.maxByOrNull { it.contextWindowTokens }
        }
        // With no candidates every branch yields null, so the caller gets no model id.
        return pick?.id
    }
}
