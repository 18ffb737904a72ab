package com.seldaro.ai.engine.registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface LocalModelRegistry {
    /**
     * A StateFlow, so a new collector receives the latest list immediately.
     */
    val records: StateFlow<List<LocalModelRecord>>

    suspend fun refresh(): List<LocalModelRecord>
    suspend fun get(id: String): LocalModelRecord?

    fun import(request: ImportRequest): Flow<ImportProgress>
    fun rehash(id: String): Flow<ImportProgress>
    suspend fun remove(id: String): RemoveResult

    suspend fun promoteTrained(artifact: TrainedArtifact): PromoteResult

    /** Registers a record for lineage only. */
    suspend fun registerLineageOnly(record: LocalModelRecord): PromoteResult

    /** Chat-runnable models only. */
    suspend fun chatModels(): List<LocalModelRecord>

    /** Decides whether the model with [id] can be loaded. */
    suspend fun checkLoadable(id: String): Loadability

    /** Models held back as quarantined; empty by default. */
    val quarantined: StateFlow<List<QuarantinedModel>>
        get() = NO_QUARANTINE

    companion object {
        /**
         * One shared empty flow that is never updated backs the default getter, so implementations
         * without quarantine create nothing per call.
         */
        private val NO_QUARANTINE: StateFlow<List<QuarantinedModel>> = MutableStateFlow(emptyList())
    }
}
