package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingException

// Local feedback path: validates the sample, checks that the model is
// registered, fills in a missing creation time and stores it.
internal suspend fun DesktopTrainingController.recordFeedbackLocal(
    sample: ModelTestSample,
): Long {
    if (sample.prompt.isEmpty()) {
        throw TrainingException(
            "spec_invalid",
            "feedback needs the prompt messages",
            status = 400,
        )
    }
    if (registry.get(sample.modelId) == null) {
        throw TrainingException(
            "model_not_found",
            "no model ${sample.modelId} is registered",
            status = 404,
        )
    }
    // A createdAt of zero or below counts as missing and becomes the current clock time.
    val createdAt = if (sample.createdAt > 0) sample.createdAt else config.clock.nowMillis()
    // The id is cleared, so any caller-supplied id is dropped before storing.
    return feedbackStore.record(sample.copy(id = null, createdAt = createdAt))
}
