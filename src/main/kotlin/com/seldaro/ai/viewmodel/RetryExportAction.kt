package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/** Re-runs a job's export and reports the new state. */
private val retryExportAction: suspend (TrainingController, String) -> String = { ctrl, id ->
    val updated = ctrl.retryExport(id)
    "Export retried — the job is ${updated.state.wire}."
}
