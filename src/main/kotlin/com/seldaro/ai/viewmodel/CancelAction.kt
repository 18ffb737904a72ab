package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController

/** Requests a stop of the job in the given [StopMode]. */
class CancelAction(private val mode: StopMode) : ViewModelAction {
    override suspend operator fun invoke(c: TrainingController, id: String): String {
        val r = c.cancel(id, mode, "ui")
        // Any mode other than CHECKPOINT is worded as an immediate stop; r.wire is shown as
        // returned.
        return "Stop requested (${if (mode == StopMode.CHECKPOINT) "keeping a checkpoint" else "now"}) — the job is ${r.wire}."
    }
}
