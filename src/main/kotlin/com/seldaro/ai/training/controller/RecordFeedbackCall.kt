package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.remote.RemoteTrainingController

// Forwards feedback to the remote controller.
internal suspend fun RemoteTrainingController.recordFeedbackCall(
    sample: ModelTestSample,
): Long = recordFeedback(sample)
