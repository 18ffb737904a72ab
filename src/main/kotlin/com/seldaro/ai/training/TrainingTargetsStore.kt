package com.seldaro.ai.training

import kotlinx.coroutines.flow.StateFlow

/**
 * The user's training targets and their tokens.
 *
 *   - [targets] is reactive.
 *   - Targets are plain settings; tokens are secrets kept apart from them.
 */
interface TrainingTargetsStore {
    /**
     * Holds the current target list. Tokens are never part of these objects.
     */
    val targets: StateFlow<List<TrainingTarget>>

    /**
     * Null when no target has this name.
     */
    fun get(name: String): TrainingTarget?

    /** Inserts or replaces [target] (by name). */
    fun upsert(target: TrainingTarget): TrainingTarget

    /** Removes the target. Returns whether it existed. */
    fun remove(name: String): Boolean

    /** The stored token for [name], or null when none is set. */
    fun token(name: String): String?

    /** Stores [token] for the target. */
    fun saveToken(name: String, token: String)

    /** Deletes just the target's token. */
    fun clearToken(name: String)
}
