/*
 * Suspending store that records model test samples, lists them per model, and marks sample IDs as
 * exported to a dataset.
 */
package com.seldaro.ai.training

interface ModelFeedbackStore {
    suspend fun record(sample: ModelTestSample): Long
    suspend fun samples(modelId: String): List<ModelTestSample>
    suspend fun markExported(ids: List<Long>, datasetId: String)
}
