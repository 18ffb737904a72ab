/*
 * Resumes a job through the controller and reports the state it is now in.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.TrainingController

/** Resumes the job with the given [ResumeOverrides]. */
class ResumeAction(private val overrides: ResumeOverrides?) : ViewModelAction {
    override suspend operator fun invoke(c: TrainingController, id: String): String {
        // A null overrides value is passed straight to resume.
        val r = c.resume(id, overrides)
        return "Resumed — the job is ${r.state.wire}."
    }
}
