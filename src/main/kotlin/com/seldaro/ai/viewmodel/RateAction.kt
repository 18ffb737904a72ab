package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingController

/** Records the user's rating of a test sample as feedback. */
class RateAction(private val sample: ModelTestSample) : ViewModelAction {
    override suspend operator fun invoke(c: TrainingController, id: String): String {
        // If recording fails, the exception propagates and no confirmation message is returned.
        c.recordFeedback(sample)
        return "Rating saved — it can become training data with \"Retrain from here\"."
    }
}
