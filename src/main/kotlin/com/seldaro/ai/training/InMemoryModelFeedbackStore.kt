/*
 * Stores feedback samples in one list guarded by a mutex, gives each a sequential id on record,
 * returns a model's samples by creation time, and tags exported rows with a dataset id.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Thread-safe in-memory feedback store. Survives only the process lifetime. */
class InMemoryModelFeedbackStore : ModelFeedbackStore {
    private val mutex = Mutex()
    private val rows = mutableListOf<ModelTestSample>()
    private var nextId: Long = 1

    override suspend fun record(sample: ModelTestSample): Long = mutex.withLock {
        // Ids start at 1; only the stored copy carries the new id, not the caller's sample.
        val id = nextId++
        rows += sample.copy(id = id)
        id
    }

    override suspend fun samples(modelId: String): List<ModelTestSample> = mutex.withLock {
        // The id tie-breaker keeps samples with equal createdAt in record order.
        rows.filter { it.modelId == modelId }
            .sortedWith(compareBy({ it.createdAt }, { it.id }))
    }

    override suspend fun markExported(ids: List<Long>, datasetId: String) = mutex.withLock {
        // Unknown ids are ignored and duplicate ids collapse in the set.
        val set = ids.toSet()
        for (i in rows.indices) {
            val r = rows[i]
            if (r.id in set) rows[i] = r.copy(exportedTo = datasetId)
        }
    }
}
