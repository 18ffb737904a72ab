/*
 * Renders the job at index as a RunRow, passing whether it is the selected job and the
 * environment's label for the host. Clicking the row opens that job on the view model.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel

@Composable
public fun LazyItemScope.RunsPaneItemContent(items: List<com.seldaro.ai.training.TrainingJobSummary>, jobs: JobsUiState, environment: TrainingEnvironment, host: TrainingHost, vm: TrainingJobsViewModel, index: Int) {
    val job: com.seldaro.ai.training.TrainingJobSummary = items[index]
    // The click lambda is keyed on vm and job, so it is rebuilt only when one of them changes.
    RunRow(job, job.id == jobs.selectedJobId, environment.label(host), remember(vm, job) { { vm.openJob(job.id) } })
}
