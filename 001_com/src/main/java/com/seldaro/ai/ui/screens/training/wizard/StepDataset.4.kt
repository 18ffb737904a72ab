/*
 * Renders the dataset step of the training wizard. StepDataset picks the train-data form by
 * training mode and, for SFT, by the method EffectiveSftMethod.resolve returns. It then adds the
 * eval choice and, when a retrain is present, the retrain panel. No form changes state directly:
 * each choice is dispatched to the view model as a WizardAction, and the next recomposition reads
 * the result back from WizardUiState.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonPrimitive

@Composable
internal fun StepDataset(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Read once per composition; when the extension is off, the EXTERNAL method falls back to the
    // local form instead of the external one.
    val extDatasetsEnabled = LocalExtensionRegistry.current.isEnabled(
        ExtensionId.EXTERNAL_DATASETS.value,
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The train/eval source is the one group that genuinely differs per mode — the shell
        // above/below it is shared, so it renders as its own case rather than a second scaffold.
        when (state.mode) {
            TrainingMode.SFT -> {
                DatasetMethodChips(state, vm)
                // resolve combines the chosen method with the train slot and may yield null, which
                // is handled the same as EVENT.
                when (EffectiveSftMethod.resolve(state.method, state.slot)) {
                    SftMethod.SIZE -> SizeDatasetForm(state, vm)
                    SftMethod.LOCAL -> LocalDatasetForm(state, vm)
                    SftMethod.EXTERNAL -> {
                        if (extDatasetsEnabled) ExternalDatasetForm(state, vm, DatasetSlot.TRAIN) else
                            LocalDatasetForm(state, vm)
                    }
                    // Below, eval is offered only when the train source is not HOST and the chosen
                    // method is not SIZE.
                    SftMethod.EVENT, null -> EventDatasetForm(state, vm)
                }
                // A generated/external train set wants held-out eval and the local trainer can
                // only use a local file — say so.
                val needsEval = state.slot(DatasetSlot.TRAIN).source != DatasetSource.HOST
                // The size form sources both sides — it never needs a separate eval.
                if (needsEval && state.method != SftMethod.SIZE) EvalChoice(state, vm)
            }
            // Preference modes always show the eval choice, whatever the source.
            TrainingMode.ORPO, TrainingMode.DPO -> {
                ORPODatasetForm(state, vm)
                EvalChoice(state, vm)
            }
        }

        // Appended after the mode-specific forms, so a retrain adds a panel rather than replacing
        // the step.
        if (state.retrain != null) RetrainDataPanel(state, vm)
    }
}

/**
 * Evaluation-dataset choice: default split, custom split, a separate file, or none.
 */
@Composable
private fun EvalChoice(state: WizardUiState, vm: TrainingWizardViewModel) {
    val eval = state.draft[SpecLenses.DATASET_EVAL]
    // The selected radio is derived from the draft on every recomposition, so it follows whatever
    // the view model last accepted.
    val kind = EvalRefs.kind(eval)
    // Local text only, seeded with "5" and kept across recreation. It is never read back from the
    // draft, so it starts at "5" even if the draft already holds another split.
    var percent by rememberSaveable { mutableStateOf("5") }
    var evalPath by rememberSaveable {
        // Seeded once from the draft's "path" string, or empty; later draft changes do not reset
        // it.
        mutableStateOf((eval?.get("path") as? JsonPrimitive)?.content ?: "")
    }

    OptionRadio(
        WizardOption(
            "default",
            "Split off 5 % (default)",
            true,
            note = "seeded; at most 2000 examples",
        ),
        kind == "default",
        "eval",
        { vm.dispatch(WizardAction.SetEvalRef(null)) },
    )
    OptionRadio(
        WizardOption("split", "Split off a custom share", true, note = "(0, 50] %"),
        kind == "split",
        "eval",
        {
            // When EvalRefs.split yields null, nothing is dispatched and the selection stays on
            // the previous kind.
            EvalRefs.split(percent)?.let { vm.dispatch(WizardAction.SetEvalRef(it)) }
        },
    )
    if (kind == "split") {
        OutlinedTextField(
            value = percent,
            onValueChange = {
                percent = it
                EvalRefs.split(it)?.let { ref -> vm.dispatch(WizardAction.SetEvalRef(ref)) }
            },
            label = { Text("Held-out share") },
            singleLine = true,
        )
    }
    OptionRadio(
        WizardOption("path", "A separate eval file on the host", true),
        kind == "path" || kind == "dataset" || kind == "hf",
        "eval",
        {
            vm.dispatch(WizardAction.SetEvalRef(EvalRefs.path(evalPath)))
        },
    )
    // Also shown while a typed path exists, so switching to another option does not hide the text.
    if (kind == "path" || evalPath.isNotBlank()) {
        OutlinedTextField(
            value = evalPath,
            onValueChange = {
                evalPath = it
                vm.dispatch(WizardAction.SetEvalRef(EvalRefs.path(it)))
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = AiTheme.type.code,
            label = { Text("Eval path") },
            singleLine = true,
        )
    }
    OptionRadio(
        WizardOption(
            "none",
            "No evaluation",
            true,
            note = "not recommended: no eval loss, no baseline comparison, no gate",
        ),
        kind == "none",
        "eval",
        { vm.dispatch(WizardAction.SetEvalRef(EvalRefs.NONE)) },
    )
    if (kind == "none") {
        Caption(
            "Without eval data the run cannot show whether it improved on the base.",
            AiStatus.Warning,
        )
    }
}

/**
 * Data for a retrain, shown only when the wizard was opened from a parent run.
 */
@Composable
private fun RetrainDataPanel(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
) {
    // Repeats the caller's null check, so the smart cast gives a non-null retrain here.
    val retrain = state.retrain ?: return
    // Falls back to the parent job id when the parent has no model id.
    PanelCard(Modifier.fillMaxWidth(), "Retrain from ${retrain.parentModelId ?: retrain.parentJobId}") {
        val source = state.slot(DatasetSlot.TRAIN).source
        AiCallout {
            Caption("The parent's data is pre-selected — point at new data to replace it.")
        }
        SegmentedChooser(
            "Data source",
            listOf(
                DatasetSource.HOST to "Host path",
                DatasetSource.URL to "URL",
                DatasetSource.HF to "HF hub",
                DatasetSource.GENERATED to "Generated",
            ),
            source,
        ) {
            // Switching source only dispatches; the form below changes on the next recomposition.
            vm.dispatch(WizardAction.ChooseSource(DatasetSlot.TRAIN, it))
        }
        when (source) {
            // Only HOST uses the plain dataset form; URL, HF and GENERATED all use the external
            // form.
            DatasetSource.HOST -> DatasetForm(state, vm, DatasetSlot.TRAIN)
            else -> ExternalDatasetForm(state, vm, DatasetSlot.TRAIN)
        }
    }
}
