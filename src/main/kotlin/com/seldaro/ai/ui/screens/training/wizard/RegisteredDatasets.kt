/*
 * Dataset-step pieces of the training wizard that turn view model state into chips, progress and
 * radio rows. FormatChip draws one selectable format option and leaves selection to its caller.
 * UploadLine renders an UploadProgress as a bar and a caption, deriving the fraction from
 * bytesDone and bytesTotal. RegisteredDatasets follows the Loadable lifecycle of state.datasets:
 * loading, failure with retry, or a radio list. The list's selection is read back from the draft
 * spec's training dataset id and changed through vm.useRegisteredDataset.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.JsonPrimitive

/**
 * The chip has no state of its own; selected and onClick come from the caller, and its test tag is
 * built from option.value.
 */
@Composable
internal fun FormatChip(
    option: WizardOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        modifier = Modifier.testTag("ai.training.option.format." + option.value),
        label = { Text(option.label) },
    )
}

@Composable
internal fun UploadLine(upload: com.seldaro.ai.viewmodel.UploadProgress) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        val color = AiTheme.colors
        // The progress lambda is cached per upload value and rebuilt only when the upload changes,
        // so the indicator reads the fraction without this block recomputing it.
        val progress = remember(upload) {
            {
                // A zero or negative total would divide badly, so it shows empty progress.
                // Otherwise the result is clamped, e.g. 512 of 2048 bytes gives 0.25, and 3000 of
                // 2048 gives 1.
                if (upload.bytesTotal > 0) {
                    (upload.bytesDone.toFloat() / upload.bytesTotal.toFloat()).coerceIn(0f, 1f)
                } else {
                    0f
                }
            }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth(),
            color = color.accent,
            trackColor = color.borderSubtle,
        )
        // Only HASHING gets its own verb; every other phase is labelled "Uploading".
        val verb = when (upload.phase) {
            com.seldaro.ai.viewmodel.UploadProgress.Phase.HASHING -> "Hashing"
            else -> "Uploading"
        }
        // Both byte counts go through TrainingFormat.bytes, so the caption shows the true counts
        // even when the bar is clamped at full.
        Caption(
            text = "$verb ${upload.fileName} — " +
                "${TrainingFormat.bytes(upload.bytesDone)} of ${TrainingFormat.bytes(upload.bytesTotal)}",
        )
    }
}

@Composable
internal fun RegisteredDatasets(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Idle is drawn as loading too, so the screen shows the loading state until a result arrives
    // rather than an empty area.
    when (val ds = state.datasets) {
        is Loadable.Idle, is Loadable.Loading -> {
            LoadingState(label = "Listing the host's datasets…")
        }
        is Loadable.Failed -> {
            FailureBanner(failure = ds.failure, onRetry = vm::loadDatasets)
        }
        is Loadable.Ready -> {
            // The caption does not return early; with an empty list the loop below simply draws no
            // rows.
            if (ds.value.isEmpty()) {
                Caption("No datasets registered on this host yet.")
            }
            // The selection is the "id" of the draft's training dataset. It is null when that
            // entry, or a primitive id, is absent, and then no radio is selected.
            val selected =
                state.draft.get(SpecLenses.DATASET_TRAIN)
                    ?.get("id")
                    ?.let { (it as? JsonPrimitive)?.content }
            // Each row's value is the dataset id, which is also what the selection is compared
            // against. The label falls back to the id when sourceName is blank. The detail joins
            // the id, row count, size, format guess and origin with " · ", leaving out any that
            // are null. Choosing a row calls vm.useRegisteredDataset with the whole info, and the
            // radio shows as selected only once that change reaches the draft.
            ds.value.forEach { info ->
                OptionRadio(
                    option = WizardOption(
                        value = info.id,
                        label = info.sourceName.ifBlank { info.id },
                        enabled = true,
                        detail = listOfNotNull(
                            info.id,
                            "${info.rows} rows",
                            TrainingFormat.bytes(info.sizeBytes),
                            info.formatGuess,
                            info.origin,
                        ).joinToString(" · "),
                    ),
                    selected = selected == info.id,
                    group = "dataset",
                    onSelect = { vm.useRegisteredDataset(info) },
                )
            }
        }
    }
}
