package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

/** The retry-export call site as a bound method reference on [TrainingJobsViewModel]. */
private class RetryExportAction(private val receiver: TrainingJobsViewModel) : () -> Unit {
  /**
   * Each call forwards to retryExport on the view model bound at construction.
   */
  override fun invoke() = receiver.retryExport()
}
