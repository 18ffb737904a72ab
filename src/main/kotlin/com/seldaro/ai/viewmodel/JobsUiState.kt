/*
 * Holds the screen state for the training-jobs view: the job list and its filter, the selected
 * job's detail, live snapshot and facts, and separate errors for the host, the detail and actions.
 * The two derived properties recompute the filtered rows and the selected summary from these
 * fields on every read.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary

data class JobsUiState(
  val host: TrainingHost,
  val jobs: List<TrainingJobSummary> = emptyList(),
  val filter: JobListFilter = JobListFilter.ALL,
  val loading: Boolean = false,
  val hostError: JobFailure? = null,
  val selectedJobId: String? = null,
  val detail: TrainingJobDetail? = null,
  val snapshot: JobSnapshot? = null,
  val facts: JobFacts = JobFacts(),
  val compareSamples: List<ModelTestSample> = emptyList(),
  val trainingRoot: String? = null,
  val following: Boolean = false,
  val detailError: JobFailure? = null,
  val busy: String? = null,
  val actionError: JobFailure? = null,
  val notice: String? = null,
) {
  /**
   * A filter change alone narrows the list; the jobs field stays unchanged.
   */
  val visibleJobs: List<TrainingJobSummary>
    get() = jobs.filter(filter::matches)

  /**
   * The selected job's summary. While following, the live snapshot wins; otherwise the row from
   * the job list, then the live snapshot, then the loaded detail.
   */
  val selectedSummary: TrainingJobSummary?
    get() {
      val id = selectedJobId ?: return null
      // A snapshot whose id differs from the selection, such as one left over from a previous
      // selection, is ignored.
      val live = snapshot?.summary?.takeIf { it.id == id }
      val row = jobs.firstOrNull { it.id == id }
      // While following, if no snapshot matches the selection, the lookup falls through to the
      // list row.
      return (if (following) live else null)
        ?: row
        ?: live
        ?: detail?.summary?.takeIf { it.id == id }
    }
}
