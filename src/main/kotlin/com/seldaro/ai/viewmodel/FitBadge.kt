/*
 * Turns a memory estimate and fit verdict into a short badge label, which is recomputed on every
 * read of the label property.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.Estimate
import com.seldaro.ai.training.FitVerdict

/** Memory-fit badge; [label] renders the verdict with the estimated peak size. */
data class FitBadge(val estimate: Estimate, val verdict: FitVerdict) {
    val label: String get() {
        val gb = WizardFormat.gib(estimate.peakBytes)
        return when (verdict) {
            FitVerdict.FITS -> "fits · ~$gb est."
            FitVerdict.TIGHT -> "tight · ~$gb est."
            FitVerdict.DOES_NOT_FIT -> "does not fit · ~$gb est."
            // An unknown verdict names no outcome, so the badge shows only the estimated size.
            FitVerdict.UNKNOWN -> "~$gb est."
        }
    }
}
