package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.viewmodel.RetrainContext
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardStep

/**
 * Where the training wizard opens: the host, an optional draft, the starting
 * step, and an optional re-train context.
 */
data class WizardLaunch(
    val host: TrainingHost,
    val draft: TrainingSpecDraft? = null,
    val step: WizardStep = WizardStep.OPEN_SPEC,
    /** Context of a re-train, if any. */
    val retrain: RetrainContext? = null,
)
