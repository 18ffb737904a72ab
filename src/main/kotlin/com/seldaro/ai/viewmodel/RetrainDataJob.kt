/*
 * Composes a training dataset for a re-train and points the wizard's draft at it. The host's
 * controller builds the dataset from the parent model's feedback, and optionally from the original
 * training set too. On success, the draft gets the new train reference, the dataset format and,
 * for preference data, the objective; then the dataset list reloads. On failure, only the error is
 * set. The caller sets the composing flag before run and clears it afterwards.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.FeedbackSource
import com.seldaro.ai.training.spec.SpecLenses
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive

/**
 * The dataset composition behind [TrainingWizardViewModel.useRetrainData]:
 * composes the model's feedback (plus, for
 * [RetrainDataOption.ORIGINAL_PLUS_FEEDBACK], the original training set) into
 * a dataset and points the draft at it. Effects stay in the outer class
 * ([viewModel] is the same instance).
 */
internal class RetrainDataJob(
    private val viewModel: TrainingWizardViewModel,
    private val host: TrainingHost,
    private val option: RetrainDataOption,
    private val retrain: RetrainContext,
    private val modelName: String,
    private val state: WizardUiState,
) {
    suspend fun run() {
        val controller = viewModel.controllerFor(host)
        // Cancellation is rethrown, so closing the view model stops the job without recording an
        // error.
        runCatchingCancellable {
            val extraDatasets = if (option == RetrainDataOption.ORIGINAL_PLUS_FEEDBACK) {
                // A null id (no reference, or a source other than dataset or path) just leaves the
                // parent's set out.
                listOfNotNull(viewModel.originalDatasetId(controller, retrain.originalTrain))
            } else {
                emptyList()
            }
            val format = if (option == RetrainDataOption.PREFERENCE) {
                FeedbackExportFormat.PREFERENCE
            } else {
                FeedbackExportFormat.SFT
            }
            // The name is the draft's name or "retrain", plus the format's wire suffix.
            controller.composeDataset(ComposeDatasetRequest(
                extraDatasets,
                FeedbackSource(modelName, format),
                (state.draft[SpecLenses.NAME] ?: "retrain") + "-${format.wire}",
            )) to format
        }
            .onSuccess { (info, format) ->
                viewModel.dispatch(WizardAction.SetTrainRef(
                    kotlinx.serialization.json.buildJsonObject {
                        put("source", JsonPrimitive("dataset"))
                        put("id", JsonPrimitive(info.id))
                    }))
                viewModel.dispatch(WizardAction.SetDatasetFormat(format.datasetFormat))
                // Only preference data changes the objective; SFT leaves it as it was.
                if (format == FeedbackExportFormat.PREFERENCE) viewModel.dispatch(WizardAction.SetObjective("dpo"))
                viewModel._state.update {
                    it.copy(notice = "Composed ${info.rows} rows as ${info.id}.", composed = option)
                }
                // Reloads so the newly composed dataset appears in the host's list.
                viewModel.loadDatasets()
            }
            .onFailure { e -> viewModel._state.update { it.copy(error = failureOf(e)) } }
    }
}
