/*
 * A Compose effect result that closes the given jobs view model when the effect is disposed.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.DisposableEffectResult

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

public class JobsDisposeEffect(public val jobsVm: TrainingJobsViewModel) : DisposableEffectResult {
    public override fun dispose() { jobsVm.close() }
}
