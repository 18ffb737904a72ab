/*
 * A functional interface, so a suspend lambda that takes the controller and the job id can be
 * passed as an action.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/**
 * One mutation of the opened job, run by [TrainingJobsViewModel]'s action runner against the
 * host's controller; returns the notice shown once it succeeds.
 */
fun interface ViewModelAction {
    suspend operator fun invoke(c: TrainingController, id: String): String
}
