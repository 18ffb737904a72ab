/*
 * Helpers for the dataset step of the training wizard that read the train dataset ref as a
 * JsonObject and write it back through view model actions. Hugging Face fields are read with
 * trainValue and rewritten with writeHfRef, which always sends a complete five-field ref. Alpaca
 * column names come from alpacaColumn, and the source chips set a MutableState<DataSource> owned
 * by the caller. JsonlFileBody is the .jsonl branch: it starts the file picker, shows upload
 * progress from state.upload, and confirms the path once the train ref has source "path". pickPath
 * keeps only the first .jsonl file of a picked or dropped list.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardUiState
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Part of the dataset step of the training wizard: reading and writing the
// Hugging Face dataset ref, the source chips, and the body of the .jsonl picker.

/** A string field of the `train` dataset ref when the source is Hugging Face; "" otherwise. */
private fun trainValue(isHf: Boolean, train: JsonObject?, k: String): String =
    if (isHf) (train?.get(k) as? JsonPrimitive)?.content ?: "" else ""

/** Dispatch a Hugging Face train ref; each field defaults to its current value. */
internal fun writeHfRef(
    repo: String,
    revision: String,
    split: String,
    config: String,
    vm: TrainingWizardViewModel,
    r: String = repo,
    rev: String = revision,
    s: String = split,
    c: String = config,
) {
    // Every call writes all five fields, so callers pass the current values and override one by
    // name. For example, writeHfRef(repo, revision, split, config, vm, s = "test") keeps repo,
    // revision and config and replaces only the split.
    vm.dispatch(
        WizardAction.SetTrainRef(
            ref(
                "source" to "hf",
                "repo" to r,
                "revision" to rev,
                "split" to s,
                "config" to c,
            )
        )
    )
}

/** A column name from the Alpaca column mapping; "" when absent. */
private fun alpacaColumn(cols: JsonObject?, k: String): String =
    (cols?.get(k) as? JsonPrimitive)?.content ?: ""

/** One filter chip per data source; the host path source is hidden when running locally. */
@Composable
internal fun FlowRowScope.SourceChips(local: Boolean, source: MutableState<DataSource>) {
    // HOST_PATH gets no chip when local, so it cannot be chosen from here.
    DataSource.entries.filter { !(it == DataSource.HOST_PATH && local) }.forEach { s ->
        FilterChip(
            selected = source.value == s,
            onClick = { source.value = s },
            label = { Text(s.label, style = AiTheme.type.caption) },
            modifier = Modifier.testTag("ai.training.dataset.source." + s.name.lowercase(Locale.ROOT)),
        )
    }
}

/** Use the first picked or dropped `.jsonl` file as the dataset path. */
private fun pickPath(vm: TrainingWizardViewModel, paths: List<String>) {
    // The match ignores case and uses Locale.ROOT, so ".JSONL" counts and the device locale cannot
    // change the letters. Other files are skipped, and an empty list or no match leaves the path
    // unchanged.
    val p = paths.firstOrNull { it.lowercase(Locale.ROOT).endsWith(".jsonl") } ?: return
    vm.useDatasetPath(p)
}

/**
 * Draws the .jsonl branch of the dataset step. local picks the wording, canPick chooses between
 * the picker button and a fallback caption, and train is the current train ref, which is read only
 * to confirm a chosen path.
 */
@Composable
internal fun ColumnScope.JsonlFileBody(
    local: Boolean,
    canPick: Boolean,
    vm: TrainingWizardViewModel,
    state: WizardUiState,
    train: JsonObject?,
) {
    // Small spacing keeps the caption, button, progress and confirmation lines together as one
    // block.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // The two captions differ in where the file ends up: it is either named by its local path
        // or uploaded to the host first.
        Caption(
            if (local) "Choose or drop a .jsonl file; the spec names its path on this machine."
            else "Choose or drop a .jsonl file; it is uploaded to the host (verified by its SHA-256) and the spec names the uploaded dataset."
        )
        if (canPick) {
            // Keyed on vm, so the button gets the same onClick reference across recompositions and
            // a new one only when the view model changes.
            val pick = remember(vm) { vm::pickDatasetFile }
            // Picking stays disabled while state.upload is non-null, so a second file cannot start
            // during an upload.
            SecondaryButton(
                "Choose .jsonl\u2026",
                onClick = pick,
                enabled = state.upload == null,
                leadingIcon = Icons.Default.UploadFile,
            )
        } else {
            // Without a picker this branch offers no way to choose a file, so the caption points
            // at the other sources.
            Caption("No file picker on this device \u2014 use a registered dataset, Hugging Face or a host path.")
        }
        // Progress is shown whenever an upload is in flight, independent of canPick, so an upload
        // still appears when the picker button is hidden.
        state.upload?.let { UploadLine(it) }
        // The chosen file is only confirmed when the train ref is a path source.
        if (train != null && (train["source"] as? JsonPrimitive)?.content == "path") {
            // The text is the ref's "path" value as stored, so it reflects whatever last set a
            // path ref, not only this picker.
            Caption("Using " + (train["path"] as? JsonPrimitive)?.content)
        }
    }
}
