package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/** Re-runs a job's registration and reports the new state. */
private val retryRegistrationAction: suspend (TrainingController, String) -> String = { ctrl, id ->
    val state = ctrl.retryRegistration(id)
    "Registration retried — the job is ${state.wire}."
}
