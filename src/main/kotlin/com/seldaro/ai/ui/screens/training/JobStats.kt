/*
 * Turns a TrainingJobSummary into cockpit display values: step text, a clamped progress fraction,
 * an ETA, loss deltas and a backend chip, keeping no state.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.viewmodel.WizardFormat

/**
 * Pure run-number maths for the job cockpit.
 */
object JobStats {
    /** Minimum trained steps before the ETA is shown. */
    const val ETA_MIN_STEPS = 10L

    fun step(s: TrainingJobSummary): String {
        return "${s.stepsDone} / ${s.stepsTotal ?: "?"}"
    }

    fun progress(s: TrainingJobSummary): Float? {
        // Null when the total is unknown or not positive, so there is no division by zero; 150
        // steps of 100 clamps to 1.
        val total = s.stepsTotal ?: return null
        if (total <= 0) return null
        return (s.stepsDone.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    }

    fun eta(s: TrainingJobSummary): String {
        val secs = s.etaSeconds
        return when {
            // A settled job shows a dash; below ETA_MIN_STEPS steps, "estimating…" shows even when
            // etaSeconds is set.
            s.settled -> "—"
            s.stepsDone < ETA_MIN_STEPS || secs == null -> "estimating…"
            else -> WizardFormat.duration(secs)
        }
    }

    fun trainLoss(s: TrainingJobSummary, firstLoss: Double?): Pair<String, String?> {
        return WizardFormat.loss(s.lastLoss) to WizardFormat.deltaPct(s.lastLoss, firstLoss)
    }

    fun evalLoss(s: TrainingJobSummary): Pair<String, String?> {
        return WizardFormat.loss(s.lastEvalLoss) to
            WizardFormat.deltaPct(s.lastEvalLoss, s.baselineEvalLoss)?.let { "$it vs base" }
    }

    fun backendChip(s: TrainingJobSummary, device: String?): String {
        // With no backend only the device shows, else "backend pending"; otherwise hf-cuda plus a
        // device reads "CUDA · device".
        val backend = s.backend ?: return device ?: "backend pending"
        return listOfNotNull(JobStateLabels.backend(backend), device).joinToString(" · ")
    }
}
