/*
 * Compose pieces for the training screens: a pill for job state, a banner for job failures, radio
 * and checkbox rows for wizard options, and lists of spec validation issues. Both option rows
 * build their row as one composable lambda. They draw their text through OptionText, and wrap the
 * row in a tooltip when the option is disabled and has a reason. Issue views turn severity into a
 * tone through issueStatus. IssueList uses that tone for its pills and FieldIssues for its
 * captions, and Caption maps the tone to a text color.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardIssues
import com.seldaro.ai.viewmodel.WizardOption

/**
 * Compact job-state pill. [JobStateLabels] keeps the state-to-label and
 * state-to-status mapping in one place.
 */
@Composable
fun JobStatePill(
    summary: TrainingJobSummary,
    modifier: Modifier = Modifier,
) {
    // Only these three in-progress states make the pill pulse; every other state shows a static
    // pill.
    val live = summary.state == JobState.RUNNING ||
        summary.state == JobState.STARTING ||
        summary.state == JobState.FINALIZING
    StatusPill(
        label = JobStateLabels.text(summary),
        status = JobStateLabels.status(summary.state),
        modifier = modifier,
        pulse = live,
    )
}

/**
 * Shows a failure as "message (code) — remedy". The code is left out when the
 * message already contains it; the remedy falls back to the [FailureCodes] entry.
 */
@Composable
fun FailureBanner(
    failure: JobFailure,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    status: AiStatus = AiStatus.Danger,
) {
    // A hint on the failure itself wins over the catalogue remedy. If the code has no entry in
    // FailureCodes.ALL and there is no hint, remedy is null and no dash part is added.
    val remedy = failure.hint ?: FailureCodes.ALL[failure.code]?.remedy
    val text = buildString {
        append(failure.message)
        // The code is appended only if it is non-blank and not already inside the message. For
        // example, message "Disk full" with code "X12" gives "Disk full (X12)", while message
        // "X12: disk full" stays as it is.
        if (failure.code.isNotBlank() && !failure.message.contains(failure.code)) {
            append(" (").append(failure.code).append(")")
        }
        // isNullOrBlank drops both a missing remedy and an empty one, so the text never ends in a
        // bare dash.
        if (!remedy.isNullOrBlank()) append(" — ").append(remedy)
    }
    ErrorBanner(text, modifier, onRetry, onDismiss, status)
}

/**
 * Single-choice option row. Disabled options stay visible; the reason is shown
 * as text and, for a disabled option, also as a tooltip.
 */
@Composable
fun OptionRadio(
    option: WizardOption,
    selected: Boolean,
    group: String,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holding the row in a composable lambda lets the same row be drawn either directly or as the
    // tooltip content, without writing it twice.
    val body = @Composable {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .testTag("ai.training.option.$group.${option.value}")
                .selectable(
                    selected = selected,
                    enabled = option.enabled,
                    role = Role.RadioButton,
                    onClick = onSelect,
                )
                .padding(vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // onClick is null because the Row's selectable modifier handles the click; the button
            // only shows the state, so one tap never fires onSelect twice.
            RadioButton(selected = selected, onClick = null, enabled = option.enabled)
            OptionText(option, group)
        }
    }
    // Copying the property into a local val lets the null check smart-cast it for the AiTooltip
    // call.
    val reason = option.reason
    // The tooltip appears only when the option is both disabled and has a reason; an enabled
    // option never gets one.
    if (!option.enabled && reason != null) AiTooltip(reason, content = body) else body()
}

/** Multi-choice option row; same disabled/reason contract as [OptionRadio]. */
@Composable
fun OptionCheck(
    option: WizardOption,
    checked: Boolean,
    group: String,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val body = @Composable {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .testTag("ai.training.option.$group.${option.value}")
                .toggleable(
                    value = checked,
                    enabled = option.enabled || checked,
                    role = Role.Checkbox,
                    onValueChange = onToggle,
                )
                .padding(vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // This uses the same enabled expression as the row, so the box looks active exactly
            // when a click would act.
            Checkbox(checked = checked, onCheckedChange = null, enabled = option.enabled || checked)
            OptionText(option, group)
        }
    }
    val reason = option.reason
    // A disabled but checked option still gets the tooltip and reason text, although its row can
    // still be clicked to uncheck it.
    if (!option.enabled && reason != null) AiTooltip(reason, content = body) else body()
}

@Composable
private fun OptionText(option: WizardOption, group: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Text(
                option.label,
                style = AiTheme.type.bodyStrong,
                color = if (option.enabled) AiTheme.colors.textPrimary else AiTheme.colors.textDisabled,
            )
            if (option.experimental) {
                StatusPill("experimental", AiStatus.Warning)
            }
        }
        option.detail?.let {
            Text(
                it,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        val reason = option.reason
        // The reason text, like the tooltip, is shown only for disabled options, and its test tag
        // uses the same group and value pair as the row.
        if (!option.enabled && reason != null) {
            Text(
                reason,
                style = AiTheme.type.caption,
                color = AiTheme.colors.warning.fg,
                modifier = Modifier.testTag("ai.training.optionReason.$group.${option.value}"),
            )
        }
    }
}

/** Renders up to [max] validation issues, each with its hint when present. */
@Composable
fun IssueList(
    issues: List<SpecIssue>,
    modifier: Modifier = Modifier,
    max: Int = Int.MAX_VALUE,
) {
    // An empty list emits nothing at all, so no empty column is left to take space in the caller's
    // layout.
    if (issues.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // With the default max every issue is shown; a negative max makes take throw
        // IllegalArgumentException.
        issues.take(max).forEach { issue ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // The pill's label is the severity's wire string, and its tone comes from
                // issueStatus.
                StatusPill(issue.severity.wire, issueStatus(issue.severity))
                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    Text(
                        "${JsonPointer.display(issue.path)}: ${issue.message}",
                        style = AiTheme.type.body,
                        color = AiTheme.colors.textPrimary,
                    )
                    issue.hint?.let {
                        Text(
                            it,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                    }
                    Text(
                        issue.code,
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textTertiary,
                    )
                }
            }
        }
        // For example, 7 issues with max 5 show five rows and then "…and 2 more".
        if (issues.size > max) {
            Caption("…and ${issues.size - max} more")
        }
    }
}

/**
 * The issues that belong to a single field, looked up by JSON pointer, for
 * inline display next to the control.
 */
@Composable
fun FieldIssues(
    pointer: String,
    issues: List<SpecIssue>,
    modifier: Modifier = Modifier,
) {
    // WizardIssues.at picks the issues for this pointer from the full list. When it returns none,
    // nothing is drawn beside the field.
    val mine = WizardIssues.at(pointer, issues)
    if (mine.isEmpty()) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        mine.forEach { issue ->
            Caption(
                "${issue.message}${issue.hint?.let { " — $it" } ?: ""}",
                issueStatus(issue.severity),
            )
        }
    }
}

/**
 * The when has no else branch, so adding a value to IssueSeverity fails to compile here until it
 * is mapped.
 */
fun issueStatus(severity: IssueSeverity): AiStatus = when (severity) {
    IssueSeverity.ERROR -> AiStatus.Danger
    IssueSeverity.WARNING -> AiStatus.Warning
    IssueSeverity.INFO -> AiStatus.Info
}

@Composable
fun Caption(
    text: String,
    tone: AiStatus? = null,
    modifier: Modifier = Modifier,
) {
    // A null tone, or any AiStatus not listed here, falls back to the secondary text color.
    val color = when (tone) {
        AiStatus.Danger -> AiTheme.colors.danger.fg
        AiStatus.Warning -> AiTheme.colors.warning.fg
        AiStatus.Success -> AiTheme.colors.success.fg
        AiStatus.Info -> AiTheme.colors.info.fg
        else -> AiTheme.colors.textSecondary
    }
    Text(text, modifier = modifier, style = AiTheme.type.caption, color = color)
}
