/*
 * Reads the plan saved for the record's current attempt from that attempt's plan JSON file.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.TrainingJobRecord

internal class AttemptPlanLoader(
    private val run: RunDirLayout,
    private val record: TrainingJobRecord,
) {
    fun execute(): AttemptPlan {
        return AttemptPlan.read(run.planJson(record.attempt))
    }
}
