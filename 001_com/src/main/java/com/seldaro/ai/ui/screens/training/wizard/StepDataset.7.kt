package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StepDataset(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
) {
    Column {
        val repo = state.primary
        val revision = state.secondary
        val split = state.split
        val config = state.config
        val format = state.datasetFormat

        // Writes the training ref again, replacing only the fields that are passed in.
        fun write(
            newRepo: String = repo,
            newRevision: String = revision,
            newSplit: String = split,
            newConfig: String = config,
        ) {
            // Every edit sends a whole huggingface ref, so editing any of these fields replaces a
            // path ref.
            vm.dispatch(
                WizardAction.SetTrainRef(
                    ref(
                        "source" to "huggingface",
                        "repo" to newRepo,
                        "revision" to newRevision,
                        "split" to newSplit,
                        "config" to newConfig,
                    ),
                ),
            )
        }

        Column {
            OutlinedTextField(repo, { write(newRepo = it) })
            Row {
                OutlinedTextField(revision, { write(newRevision = it) })
                OutlinedTextField(split, { write(newSplit = it) })
                OutlinedTextField(config, { write(newConfig = it) })
            }
        }

        OutlinedTextField(
            state.trainUrl,
            { vm.dispatch(WizardAction.SetTrainRef(ref("source" to "path", "path" to it))) },
            label = { Text("Absolute .jsonl path on " + env.label(state.host)) },
        )

        FlowRow {
            for (fmt in WizardOptions.datasetFormats()) {
                // A chip is selected when its value equals the current dataset format.
                FormatChip(fmt, fmt.value == format, { vm.dispatch(WizardAction.SetDatasetFormat(fmt.value)) })
            }
        }
    }
}

@Composable
private fun FormatChip(option: WizardOption, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(option.label, style = AiTheme.type.caption) },
    )
}

@Composable
private fun AlpacaColumns(state: WizardUiState, vm: TrainingWizardViewModel) {
    val instruction = state.alpacaInstruction
    val input = state.alpacaInput
    val output = state.alpacaOutput

    Column {
        // Each field passes the other two from state so one edit keeps the rest.
        OutlinedTextField(instruction, { vm.dispatch(WizardAction.SetAlpacaColumns(it, input, output)) })
        OutlinedTextField(input, { vm.dispatch(WizardAction.SetAlpacaColumns(instruction, it, output)) })
        OutlinedTextField(output, { vm.dispatch(WizardAction.SetAlpacaColumns(instruction, input, it)) })
    }
}

@Composable
private fun EvalChoice(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Both texts live only in this composable and start empty; they are not read back from state.
    var percent by remember { mutableStateOf("") }
    var evalPath by remember { mutableStateOf("") }

    Column {
        OutlinedTextField(
            percent,
            {
                percent = it
                // Only a non-null result from EvalRefs.split is dispatched, so text it rejects
                // stays in the field while the previous eval ref is kept.
                EvalRefs.split(it)?.let { r -> vm.dispatch(WizardAction.SetEvalRef(r)) }
            },
        )
    }

    Column {
        TextButton(
            onClick = {
                if (evalPath.isNotBlank()) {
                    vm.dispatch(WizardAction.SetEvalRef(ref("source" to "path", "path" to evalPath)))
                }
            },
        ) {
            Text("path")
        }
    }

    Column {
        OutlinedTextField(
            evalPath,
            {
                evalPath = it
                // A blank path clears the eval ref by dispatching null; any other text replaces it
                // with a path ref on every keystroke.
                vm.dispatch(
                    WizardAction.SetEvalRef(
                        if (it.isBlank()) null else ref("source" to "path", "path" to it),
                    ),
                )
            },
        )
    }
}
