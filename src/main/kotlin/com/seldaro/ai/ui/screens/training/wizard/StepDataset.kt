package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val MAX_ISSUES = 50

// Builds a JSON object from the pairs, leaving out null or blank values.
internal fun ref(vararg pairs: Pair<String, String?>): JsonObject =
    JsonObject(
        pairs.mapNotNull { (k, v) ->
            v?.takeIf { it.isNotBlank() }?.let { k to JsonPrimitive(it) }
        }.toMap(),
    )

@Composable
fun StepDataset(state: WizardUiState, vm: TrainingWizardViewModel, env: TrainingEnvironment) {
    val draft = state.draft
    // Only a local host counts here; this flag shapes both the source choices and the file
    // actions.
    val local = state.host is TrainingHost.Local
    // Picking a directory needs both a file system and platform support; either missing hides that
    // option.
    val canPick = env.fileSystem != null && env.platform.canPickLocalDirectory
    // The source choice survives recreation, and the draft's training value seeds it only on first
    // composition. Later draft changes do not reset it; only a chip tap does.
    val sourceState = rememberSaveable { mutableStateOf(DataSource.of(draft[SpecLenses.DATASET_TRAIN])) }
    val source by sourceState
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Retraining shows its own data panel first.
        if (state.retrain != null) RetrainDataPanelContent(state, vm)
        SectionLabel("Training data")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            SourceChips(local, sourceState)
        }
        // A null value means no training data is chosen yet, which disables inspection below.
        val train = draft[SpecLenses.DATASET_TRAIN]
        when (source) {
            // Dropping files works only where the platform reports external drop support. Dropped
            // files go to the view model rather than into the draft directly.
            DataSource.FILE -> PanelCard(
                modifier = Modifier.fillMaxWidth()
                    .externalFileDropTarget(
                        enabled = env.platform.hasExternalFileDrop,
                        onDrop = { files -> vm.dropDatasetFiles(files) },
                    ),
            ) {
                JsonlFileBody(local, canPick, vm, state, train)
            }
            DataSource.REGISTERED -> RegisteredDatasets(state, vm)
            DataSource.HUGGING_FACE -> {
                // The fields show values only when the stored training source is "hf". A draft
                // that holds another source shows blank fields instead of fields read from that
                // source's object.
                val isHf = (train?.get("source") as? JsonPrimitive)?.content == "hf"
                // A field of the Hugging Face source, empty when another source is set.
                fun v(k: String): String =
                    if (isHf) (train?.get(k) as? JsonPrimitive)?.content.orEmpty() else ""
                val repo = v("repo")
                val revision = v("revision")
                val split = v("split")
                val config = v("config")
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Every edit handler gets all four current values plus the new text, not just
                    // the field that changed.
                    OutlinedTextField(
                        value = repo,
                        onValueChange = { writeHfRef(repo, revision, split, config, vm, r = it) },
                        label = { Text("Repository", style = AiTheme.type.code) },
                        singleLine = true,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedTextField(
                            value = revision,
                            onValueChange = { writeHfRef(repo, revision, split, config, vm, rev = it) },
                            label = { Text("Revision", style = AiTheme.type.code) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = split,
                            onValueChange = { writeHfRef(repo, revision, split, config, vm, s = it) },
                            label = { Text("Split", style = AiTheme.type.code) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        OutlinedTextField(
                            value = config,
                            onValueChange = { writeHfRef(repo, revision, split, config, vm, c = it) },
                            label = { Text("Config", style = AiTheme.type.code) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Caption("The training host downloads it; gated datasets need its Hugging Face token (step 2).")
                }
            }
            DataSource.HOST_PATH -> {
                val isPath = (train?.get("source") as? JsonPrimitive)?.content == "path"
                // The path shows only when the stored source is "path"; otherwise the field starts
                // blank.
                val path = if (isPath) (train?.get("path") as? JsonPrimitive)?.content.orEmpty() else ""
                OutlinedTextField(
                    value = path,
                    onValueChange = { vm.hostPathEdit(it) },
                    textStyle = AiTheme.type.code,
                    label = { Text("Absolute .jsonl path on " + env.label(state.host), style = AiTheme.type.code) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        SectionLabel("Format")
        val format = draft[SpecLenses.DATASET_FORMAT]
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            for (fmt in WizardOptions.datasetFormats()) {
                // A chip is selected when its value equals the current dataset format.
                FormatChip(fmt, fmt.value == format) { vm.dispatch(WizardAction.SetDatasetFormat(fmt.value)) }
            }
        }
        // Column mapping appears only for the exact format string "alpaca".
        if (format == "alpaca") AlpacaColumns(state, vm)
        FieldIssues("/dataset", state.issues)

        SectionLabel("Evaluation data")
        EvalChoice(state, vm)

        // Inspect the dataset on the training host.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Inspection needs both training data and a format. It is also disabled while one is
            // running, so a second tap cannot start an overlapping request.
            PrimaryButton(
                "Inspect on ${env.label(state.host)}",
                onClick = vm::inspectDataset,
                enabled = train != null && format != null && state.inspection !is Loadable.Loading,
                loading = state.inspection is Loadable.Loading,
                leadingIcon = Icons.Default.FactCheck,
                modifier = Modifier.testTag("ai.training.dataset.inspect"),
            )
            // This hint covers only missing data or format; a disabled button during loading shows
            // the spinner instead.
            if (train == null || format == null) {
                Caption("Choose the data and its format to inspect it.")
            }
        }
        // Idle draws nothing. A failure offers a retry that repeats the same inspect call.
        when (val insp = state.inspection) {
            Loadable.Idle -> Unit
            Loadable.Loading -> LoadingState(label = "Reading the dataset on the training host…")
            is Loadable.Ready -> DatasetReportView(insp.value)
            is Loadable.Failed -> FailureBanner(
                insp.failure,
                onRetry = vm::inspectDataset,
            )
        }
    }
}
