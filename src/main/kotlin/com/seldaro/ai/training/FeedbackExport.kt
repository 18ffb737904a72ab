package com.seldaro.ai.training

/**
 * FeedbackExport — a batch of training rows derived from reviewed
 * [ModelTestSample]s, plus bookkeeping: the number of rows, the ids of the
 * samples used, and how many samples contributed no row.
 */
data class FeedbackExport(
    val format: FeedbackExportFormat,
    val jsonl: String,
    val rows: Int,
    val usedSampleIds: List<Long>,
    val skipped: Int,
) {
    /** The dataset format of [format]. */
    val datasetFormat: String get() = format.datasetFormat
}
