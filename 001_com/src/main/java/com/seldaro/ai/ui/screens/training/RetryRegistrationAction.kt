/*
 * Binds one view model so invoking this no-argument function calls retryRegistration on it.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

private class RetryRegistrationAction(private val receiver: TrainingJobsViewModel) : () -> Unit {
  override fun invoke() = receiver.retryRegistration()
}
