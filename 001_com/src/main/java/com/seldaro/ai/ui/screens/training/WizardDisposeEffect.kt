/*
 * A Compose effect result that closes the given wizard view model when the effect is disposed.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.DisposableEffectResult

import com.seldaro.ai.viewmodel.TrainingWizardViewModel

public class WizardDisposeEffect(public val wizardVm: TrainingWizardViewModel) : DisposableEffectResult {
    public override fun dispose() { wizardVm.close() }
}
