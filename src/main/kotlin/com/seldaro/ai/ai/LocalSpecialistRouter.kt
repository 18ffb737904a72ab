/*
 * Reads the current installed ids on each call and asks LocalModelCatalog for the best entry for
 * the task, accepting it only when that entry's id is among them.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.StateFlow

/**
 * Picks the on-device specialist model for a task among the models [installed] names (the ids
 * the download controller reports), in the catalogue's order of preference.
 */
class LocalSpecialistRouter(private val installed: StateFlow<Set<String>>) {
    /** The installed catalogue entry best suited to [task], or null when none is installed. */
    fun specialistFor(task: ModelTask): ModelCatalogEntry? {
        val ids = installed.value
        return LocalModelCatalog.bestFor(task, ids)?.takeIf { it.id in ids }
    }
}
