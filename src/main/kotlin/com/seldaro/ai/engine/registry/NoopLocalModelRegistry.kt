/*
 * Stands in for a local model registry where none exists. Reads return an empty list or null.
 * Promote, lineage and remove calls return a Failed result coded registry_unavailable, and import
 * and rehash emit that same failure as a one-item flow. Nothing here changes state.
 */
package com.seldaro.ai.engine.registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Inert [LocalModelRegistry]. Every call fails with a stable, user-presentable error instead
 * of crashing.
 */
public object NoopLocalModelRegistry : LocalModelRegistry {

    /**
     * Nothing writes to this backing flow, and it is exposed read-only, so records stays an empty
     * list.
     */
    private val empty: MutableStateFlow<List<LocalModelRecord>> = MutableStateFlow(emptyList())
    override val records: StateFlow<List<LocalModelRecord>> = empty.asStateFlow()

    private const val MESSAGE = "The local model registry is not available on this platform."

    override suspend fun refresh(): List<LocalModelRecord> = emptyList()

    override suspend fun get(id: String): LocalModelRecord? = null

    /**
     * The flow emits one Failed progress value and completes, so collectors see no intermediate
     * progress.
     */
    override fun import(request: ImportRequest): Flow<ImportProgress> =
        flowOf<ImportProgress>(ImportProgress.Failed(code = "registry_unavailable", message = MESSAGE))

    override suspend fun promoteTrained(artifact: TrainedArtifact): PromoteResult =
        PromoteResult.Failed(code = "registry_unavailable", message = MESSAGE)

    override suspend fun registerLineageOnly(record: LocalModelRecord): PromoteResult =
        PromoteResult.Failed(code = "registry_unavailable", message = MESSAGE)

    override suspend fun remove(id: String): RemoveResult =
        RemoveResult.Failed(id = id, code = "registry_unavailable", message = MESSAGE)

    override fun rehash(id: String): Flow<ImportProgress> =
        flowOf<ImportProgress>(ImportProgress.Failed(code = "registry_unavailable", message = MESSAGE))

    override suspend fun chatModels(): List<LocalModelRecord> = emptyList()

    /**
     * Loadability is reported as Unknown rather than as a failure, unlike the mutating calls.
     */
    override suspend fun checkLoadable(id: String): Loadability = Loadability.Unknown(id = id)
}
