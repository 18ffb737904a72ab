/*
 * Turns a run's sample outputs into rating records and collects new compare requests.
 * SampleCompare lays out each row's outputs in cards. Its Good and Bad buttons pass the row and
 * output to ratingOf and give any non-null result to onRate. Correct… stores the pair in local
 * state, which opens CorrectionDialog; saving there rates the output BAD with the edited text.
 * CompareRequestDialog keeps the typed prompts and compare target, uses ComparePrompts to split
 * and check the prompts, and emits one CompareRequest through onStart.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Builds the `compare`-source rating for one output, or null when it can't be rated. */
fun ratingOf(
    row: SampleRow,
    output: SampleOutput,
    jobId: String,
    verdict: Verdict,
    correction: String?,
): ModelTestSample? {
    // An output without a model id, or a row without a prompt, yields null, so callers rate
    // nothing rather than sending a partial record.
    val modelId = output.modelId ?: return null
    val prompt = row.prompt ?: return null
    // Corrections are trimmed, and blank ones collapse to null: "  fixed  " becomes "fixed" and "
    // " becomes null.
    val c = correction?.trim()?.ifEmpty { null }
    // Every record built here has source "compare". The output text is passed through unchanged,
    // without trimming.
    return ModelTestSample(
        modelId = modelId,
        compareModelId = output.compareModelId,
        jobId = jobId,
        source = "compare",
        prompt = prompt,
        output = output.text,
        verdict = verdict,
        correction = c,
    )
}

/**
 * Base-vs-tuned compare surface: one card per sample row with good/bad/correct
 * rating for each ratable output.
 */
@Composable
fun SampleCompare(
    rows: List<SampleRow>,
    jobId: String,
    onRate: (ModelTestSample) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Holds the row and output being corrected. A non-null value shows the correction dialog, and
    // setting it back to null closes it.
    var correcting by remember { mutableStateOf<Pair<SampleRow, SampleOutput>?>(null) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // With no rows the column shows only this hint and no cards.
        if (rows.isEmpty()) {
            Text(
                "No samples yet — they are generated at the end of a run (evaluation.samples).",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        for (row in rows) {
            // The test tag embeds the row's promptId, so UI tests can find each card by its
            // prompt.
            PanelCard(modifier = Modifier.fillMaxWidth().testTag("ai.training.sample.${row.promptId}")) {
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Text(row.promptText, color = colors.textPrimary, style = AiTheme.type.bodyStrong)
                    // Outputs side by side with equal width (wraps when narrow).
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    ) {
                        for (out in row.outputs) {
                            // weight(1f) gives each output in a flow line an equal share of the
                            // width. The minimum height keeps short outputs from collapsing.
                            Column(
                                modifier = Modifier.weight(1f).heightIn(min = 40.dp),
                                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                            ) {
                                // Only the variant "base" gets a neutral pill; every other variant
                                // label is shown as info.
                                StatusPill(
                                    label = out.variant,
                                    status = if (out.variant == "base") AiStatus.Neutral else AiStatus.Info,
                                )
                                Text(out.text, color = colors.textPrimary, style = AiTheme.type.bodyRead)
                                // Rating buttons appear only when the output has a model id.
                                // ratingOf can still return null when the row's prompt is missing,
                                // and then a click sends nothing.
                                if (out.modelId != null) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Good and Bad rate at once, with no correction text.
                                        GhostButton("Good", { ratingOf(row, out, jobId, Verdict.GOOD, null)?.let(onRate) },
                                            leadingIcon = Icons.Default.ThumbUp, size = AiButtonSize.Compact)
                                        GhostButton("Bad", { ratingOf(row, out, jobId, Verdict.BAD, null)?.let(onRate) },
                                            leadingIcon = Icons.Default.ThumbDown, size = AiButtonSize.Compact)
                                        // Correct… does not rate yet; it only records which row
                                        // and output the dialog should open for.
                                        GhostButton("Correct…", { correcting = row to out },
                                            leadingIcon = Icons.Default.Edit, size = AiButtonSize.Compact)
                                    }
                                } else {
                                    // Not ratable: show the reason instead of the rating buttons.
                                    out.notRatableReason?.let {
                                        // If the output has neither a model id nor a reason,
                                        // nothing is shown under its text.
                                        Text(it, color = colors.textTertiary, style = AiTheme.type.caption)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the card column, for at most one output at a time. Saving always
    // rates BAD with the correction and then closes the dialog, even if ratingOf returned null.
    // Dismissing closes it without rating.
    correcting?.let { (row, out) ->
        CorrectionDialog(
            original = out.text,
            onDismiss = { correcting = null },
            onSave = { text ->
                ratingOf(row, out, jobId, Verdict.BAD, text)?.let(onRate)
                correcting = null
            },
        )
    }
}

/**
 * Edits a copy of an output's text and reports the result through onSave. The field starts with
 * the original text, and Save stays disabled until the text is non-blank and differs from it. For
 * example, original "Paris" edited to " Paris " enables Save, though ratingOf later trims it back
 * to "Paris". Cancel and an outside dismissal both call onDismiss.
 */
@Composable
fun CorrectionDialog(original: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var text by remember { mutableStateOf(original) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Provide a correction") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().testTag("ai.training.correction"),
                textStyle = AiTheme.type.body,
                minLines = 4,
            )
        },
        confirmButton = {
            PrimaryButton("Save correction", { onSave(text) }, enabled = text.isNotBlank() && text != original)
        },
        dismissButton = { SecondaryButton("Cancel", onDismiss) },
    )
}

/** Collects prompts and an optional compare-to model, then starts a compare. */
@Composable
fun CompareRequestDialog(
    modelId: String,
    suggestedCompareTo: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onStart: (CompareRequest) -> Unit,
) {
    // Prompts start empty. The compare target starts from the suggestion, or empty when there is
    // none.
    var prompts by remember { mutableStateOf("") }
    var compareTo by remember { mutableStateOf(suggestedCompareTo ?: "") }
    // Recomputed from the current prompt text on every recomposition.
    val error = ComparePrompts.error(prompts)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Compare $modelId", style = AiTheme.type.heading) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // This hint only describes the expected format; the dialog itself checks nothing
                // beyond what ComparePrompts reports.
                Text(
                    "One prompt per block; separate prompts with a blank line (up to 8).",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption,
                )
                OutlinedTextField(
                    value = prompts,
                    onValueChange = { prompts = it },
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.compare.prompts"),
                    textStyle = AiTheme.type.body,
                    minLines = 5,
                )
                OutlinedTextField(
                    value = compareTo,
                    onValueChange = { compareTo = it },
                    label = { Text("Compare against (blank = model's base)") },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AiTheme.type.body,
                    singleLine = true,
                )
                // The warning is hidden while the field is blank, so an untouched dialog shows no
                // error.
                if (prompts.isNotBlank() && error != null) {
                    Text(error, color = AiTheme.colors.warning.fg, style = AiTheme.type.caption)
                }
            }
        },
        confirmButton = {
            val ready = ComparePrompts.parse(prompts).isNotEmpty() && !busy
            PrimaryButton(
                "Start compare",
                {
                    // The prompts are parsed again when the button is clicked, and a blank or
                    // whitespace-only compare target becomes null. Whether the button is enabled
                    // depends on parsing giving at least one prompt and on busy being false, not
                    // on the error value.
                    onStart(
                        CompareRequest(
                            model = modelId,
                            compareTo = compareTo.trim().ifEmpty { null },
                            prompts = ComparePrompts.parse(prompts),
                        )
                    )
                },
                modifier = Modifier.testTag("ai.training.compare.start"),
                enabled = ready,
                loading = busy,
            )
        },
        dismissButton = { SecondaryButton("Cancel", onDismiss) },
    )
}
