/*
 * Forwards each invocation to the receiver's closeJob as a no-argument callback.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

public class CloseJobAction(public val receiver: TrainingJobsViewModel) : () -> Unit {
    public override fun invoke() { return receiver.closeJob() }
}
