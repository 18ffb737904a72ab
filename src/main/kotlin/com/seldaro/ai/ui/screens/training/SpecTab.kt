/*
 * Shows a job's submitted spec and resolved values as canonical JSON, with the spec and resolved
 * hashes and buttons to duplicate the spec or retrain from the job. Until the detail holds a spec,
 * it shows only a note and any loaded export. Past that point the detail is known to be non-null,
 * and the hash rows, buttons and JSON blocks render. The callbacks pass the spec or the detail
 * back to the caller, which decides what opens next.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.Jcs
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Spec tab of the training job detail screen: the job's submitted spec, its resolved values and
// the duplicate and retrain actions.
@Composable
internal fun SpecTab(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    onDuplicate: (JsonObject) -> Unit,
    onRetrain: (TrainingJobDetail, String?) -> Unit,
) {
    // Show whatever is already loaded (the summary carries the hashes); the spec blocks fill in
    // once the detail arrives. A job that is not a training job has no spec.
    val spec = detail?.spec
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (spec == null) {
            // Kinds other than TRAIN get a note naming the kind in lower case. A TRAIN job whose
            // spec is still null is treated as loading.
            val note = if (summary.kind != JobKind.TRAIN) {
                "This ${JobStateLabels.kind(summary.kind).lowercase()} job has no training spec."
            } else "Loading the spec…"
            Caption(note)
            // A job without a spec can still show its export, if one is loaded.
            detail?.export?.let { CodeBlock(Jcs.canonicalize(it), "json", Modifier.fillMaxWidth()) }
            // This returns from the Column lambda only, so the hash rows, buttons and spec blocks
            // are skipped until a spec exists.
            return@Column
        }
        // Copying is turned off when the hash is absent, so the dash placeholder is never copied.
        KeyValueRow("spec_hash", summary.specHash ?: "—", mono = true, copyable = summary.specHash != null)
        // The detail is non-null past the early return. A missing or non-primitive resolved_hash
        // shows as a dash.
        val resolvedHash = (detail.resolved?.get("resolved_hash") as? JsonPrimitive)?.content
        // content gives a string primitive's text without JSON quotes, so the hash shows and
        // copies as bare text.
        KeyValueRow("resolved_hash", resolvedHash ?: "—", mono = true, copyable = resolvedHash != null)

        // The Retrain callback gets the detail and the chat model from SampleRows.chatModelOf,
        // which may be null.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
            // Duplicate passes the submitted spec object captured in this composition.
            SecondaryButton(
                "Duplicate",
                onClick = { onDuplicate(spec) },
                size = AiButtonSize.Compact,
            )
            // Retraining is offered only for jobs in the SUCCEEDED state.
            SecondaryButton(
                "Retrain from this…",
                onClick = { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                size = AiButtonSize.Compact,
                enabled = summary.state == JobState.SUCCEEDED,
            )
        }

        SectionLabel("Submitted spec (canonical)")
        // Canonical JSON gives the same text for equal specs whatever their key order.
        CodeBlock(Jcs.canonicalize(spec), "json", Modifier.fillMaxWidth())
        // The resolved block and its label appear only when the detail carries resolved values.
        // The resolved_hash row above still renders without them, showing a dash.
        detail.resolved?.let {
            SectionLabel("Resolved (every effective value)")
            CodeBlock(Jcs.canonicalize(it), "json", Modifier.fillMaxWidth())
        }
    }
}
