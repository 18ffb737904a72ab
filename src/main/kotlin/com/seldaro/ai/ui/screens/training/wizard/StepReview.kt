/*
 * Renders the wizard's final review step as one column built entirely from the `WizardUiState`
 * passed in and the view model's callbacks. It shows a plain summary, any JSON pointers to fields
 * this version does not render, and the canonical spec JSON with its local hash. The hash is
 * compared against the host's hash once `currentValidation` is present. The step then shows
 * validation state and findings, an optional resource estimate, a warnings acknowledgement row,
 * and the Start button, whose enabled state comes from `startBlockedReason` and `starting`.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.IssueList
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardUiState

/**
 * Review step: a summary of the spec, the canonical JSON that Start sends
 * together with its `spec_hash`, the validation findings, and the Start button.
 */
@Composable
internal fun StepReview(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
) {
    // The same string is shown verbatim in the code block below, so what the user reads is the
    // text the Start action sends.
    val canonical = state.canonicalJson
    // Nullable, and separate from the `Loadable` in `state.validation`. The host hash, the "no
    // findings" pill and the estimate all read only this value, so they stay hidden whenever it is
    // null.
    val validation = state.currentValidation

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // ---- Plain-language summary ----
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Summary") {
            // `SpecSummary.lines` yields label/value pairs, which are destructured straight into
            // rows. The host row is appended after them, so it is always last.
            for ((label, value) in SpecSummary.lines(state.draft)) {
                KeyValueRow(key = label, value = value)
            }
            KeyValueRow(key = "Trains on", value = env.label(state.host))
        }

        // ---- Fields this app version does not render ----
        val unknown = state.draft.unknownFields()
        // The whole card, caption included, is omitted when the draft has no unknown fields.
        if (unknown.isNotEmpty()) {
            PanelCard(
                modifier = Modifier.fillMaxWidth()
                    .testTag("ai.training.spec.unknownFields"),
                title = "Fields this app version does not render",
            ) {
                Caption(
                    text = "They are kept and sent as written; the training host " +
                        "decides whether it understands them.",
                )
                // Each entry is a pointer, shown through `JsonPointer.display` rather than raw,
                // one monospace line per field.
                unknown.forEach { pointer ->
                    Text(
                        text = JsonPointer.display(pointer),
                        style = AiTheme.type.code,
                        color = AiTheme.colors.textPrimary,
                    )
                }
            }
        }

        // ---- Canonical JSON + spec_hash ----
        SectionLabel("Spec (canonical JSON — exactly what Start sends)")
        CodeBlock(
            code = canonical,
            language = "json",
            modifier = Modifier.fillMaxWidth().testTag("ai.training.review.json"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "spec_hash ${state.specHash}",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textSecondary,
                modifier = Modifier.testTag("ai.training.review.hash"),
            )
            // Once the host has answered, compare its hash with the local one.
            val hostHash = validation?.specHash
            // With no host answer yet, no pill appears at all, neither agreement nor mismatch.
            if (hostHash != null) {
                if (hostHash == state.specHash) {
                    StatusPill("host agrees", AiStatus.Success)
                } else {
                    // Only the first 12 characters of the host's hash are shown; for example, a
                    // 64-character hex hash appears as its first 12 characters. A hash shorter
                    // than 12 characters is shown whole.
                    StatusPill("host computed ${hostHash.take(12)}", AiStatus.Warning)
                }
            }
            // The save button is offered only when the environment exposes a file system.
            if (env.fileSystem != null) {
                SecondaryButton(
                    text = "Save spec…",
                    onClick = vm::saveSpec,
                    leadingIcon = Icons.Default.Save,
                )
            }
        }

        // ---- Validation findings ----
        SectionLabel("Validation")

        // Issues found when the spec was opened are listed separately from `state.issues`, the
        // validation findings listed further down.
        if (state.openIssues.isNotEmpty()) {
            Caption("Found when the spec was opened:")
            IssueList(state.openIssues)
        }

        when (val v = state.validation) {
            // Idle and Loading render identically, so a validation that has not yet been requested
            // already reads as in progress.
            Loadable.Idle, Loadable.Loading ->
                LoadingState(label = "The training host is validating this spec…")
            is Loadable.Failed -> FailureBanner(failure = v.failure, onRetry = {
                vm.validatePlan(resolve = false)
            })
            is Loadable.Ready -> {
                // A Ready result with a null `currentValidation` shows only this caption. The
                // findings list below still renders from `state.issues`.
                if (validation == null) {
                    // The finished validation belongs to an older version of the draft.
                    Caption("Re-validating your latest edit…")
                }
            }
        }

        // Requiring a non-null validation keeps an empty issue list from reading as success before
        // the host has answered.
        if (state.issues.isEmpty() && validation != null) {
            StatusPill("no findings", AiStatus.Success)
        }
        // Rendered unconditionally, even when empty, so the test tag is always present.
        IssueList(state.issues, modifier = Modifier.testTag("ai.training.review.issues"))

        // ---- The resource estimate, as an estimate ----
        val estimate = validation?.estimate
        // Peak memory is formatted as GiB through `WizardFormat`, and disk through
        // `TrainingFormat.bytes`. The confidence is the enum constant's name in lower case.
        if (estimate != null) {
            Caption(
                "Estimate: peak memory ≈ ${WizardFormat.gib(estimate.peakBytes)}, " +
                    "disk ≈ ${TrainingFormat.bytes(estimate.diskBytes)} " +
                    "(${estimate.confidence.name.lowercase()} confidence). Time is " +
                    "measured after the first 20 steps.",
            )
        }

        // ---- Start ----
        // Warnings get an explicit acknowledgement checkbox.
        val hasWarnings = state.issues.any { it.severity == IssueSeverity.WARNING }
        // The acknowledgement row appears only if at least one issue has WARNING severity. Errors
        // and other severities do not trigger it.
        if (hasWarnings) {
            // The whole row is the toggle target. Its lambda ignores the new value and just calls
            // `acknowledgeWarnings`, so the view model decides what a tap does.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .testTag("ai.training.review.ack")
                    .toggleable(
                        value = state.warningsAcknowledged,
                        role = Role.Checkbox,
                        onValueChange = { vm.acknowledgeWarnings() },
                    ),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null `onCheckedChange` makes the checkbox display-only, which leaves the row's
                // `toggleable` as the single click handler.
                Checkbox(checked = state.warningsAcknowledged, onCheckedChange = null)
                Text(
                    text = "I have read the warnings above",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textPrimary,
                )
            }
        }

        // Shown only while `state.error` is set; dismissing it calls `dismissMessages`.
        state.error?.let { FailureBanner(failure = it, onDismiss = vm::dismissMessages) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This screen does not check `hasWarnings` or `warningsAcknowledged` itself. Start is
            // gated only by `startBlockedReason` and `starting`, and while starting the button
            // shows its loading state.
            PrimaryButton(
                text = "Start training",
                onClick = vm::start,
                enabled = state.startBlockedReason == null && !state.starting,
                loading = state.starting,
                leadingIcon = Icons.Default.PlayArrow,
                modifier = Modifier.testTag("ai.training.start"),
            )
            // `weight(1f, fill = false)` lets a long reason wrap in the space left beside the
            // button without being stretched to fill the row.
            state.startBlockedReason?.let {
                Text(
                    text = it,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                    modifier = Modifier.weight(1f, fill = false)
                        .testTag("ai.training.startBlocked"),
                )
            }
        }
    }
}
