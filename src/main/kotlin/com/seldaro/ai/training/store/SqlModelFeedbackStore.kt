/*
 * Records model test samples through the repository and returns each new row id, reads a model's
 * samples back, and flags samples as exported to a dataset.
 */
package com.seldaro.ai.training.store

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.ModelTestSample

/**
 * [ModelFeedbackStore] over the `model_test_samples` SQL table, delegating to [AppDataRepository].
 */
class SqlModelFeedbackStore(private val repository: AppDataRepository) : ModelFeedbackStore {

    override suspend fun record(sample: ModelTestSample): Long {
        val id = repository.insertTestSample(sample)
        // A row id of 0 or below counts as a failed insert and throws IllegalStateException rather
        // than being returned.
        check(id > 0) { "model_test_samples insert for ${sample.modelId} returned no row id" }
        return id
    }

    override suspend fun samples(modelId: String): List<ModelTestSample> =
        repository.selectTestSamples(modelId)

    override suspend fun markExported(ids: List<Long>, datasetId: String) {
        if (ids.isEmpty()) return
        repository.markTestSamplesExported(ids, datasetId)
    }
}
