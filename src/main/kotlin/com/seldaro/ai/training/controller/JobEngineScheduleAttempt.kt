/*
 * Saves the attempt's plan to its plan file, then deletes the stop file and returns whether that
 * deletion succeeded.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.TransitionEffect

internal class JobEngineScheduleAttempt(
    private val run: RunDirLayout,
    private val effect: TransitionEffect.ScheduleAttempt,
    private val plan: AttemptPlan,
) {
    fun execute(): Boolean {
        ControllerFiles.writeAtomically(run.planJson(effect.attempt), plan.toJson().toString())
        // File.delete returns false when the stop file is already absent.
        return run.stopFile.delete()
    }
}
