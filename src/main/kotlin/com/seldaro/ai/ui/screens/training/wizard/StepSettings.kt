/*
 * Renders the settings step of the training wizard: a preset picker, an optional panel of advanced
 * field editors, and a card showing the training host's validation estimate. Every value shown is
 * read from the draft in WizardUiState, and every edit goes back as a WizardAction through the
 * view model's dispatch; nothing here writes the draft directly. The advanced editors are built
 * from the AdvancedFields data, so each field's kind picks its editor. The estimate card follows
 * the validation Loadable and marks an older report as stale while the draft has moved on.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AdvancedField
import com.seldaro.ai.viewmodel.AdvancedFields
import com.seldaro.ai.viewmodel.FieldKind
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The preset picker, the advanced settings, and the resolved estimate from the
 * host. Field groups render from [AdvancedFields] data. */
@Composable
fun StepSettings(state: WizardUiState, vm: TrainingWizardViewModel) {
    // The preset is read fresh on each recomposition and is null when the draft holds no preset
    // value.
    val draft = state.draft
    val preset = draft.get(SpecLenses.PRESET)
    // Saved across configuration changes; the advanced panel starts collapsed.
    var advanced by rememberSaveable { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        SectionLabel("Preset")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // A null preset is matched as "balanced", so with nothing written the balanced chip
            // still shows selected. A click dispatches SetPreset, and the chip changes only when
            // new state arrives.
            WizardOptions.presets().forEach { option ->
                FilterChip(
                    selected = option.value == (preset ?: "balanced"),
                    onClick = { vm.dispatch(WizardAction.SetPreset(option.value)) },
                    label = {
                        Text("${option.label} — ${option.detail}", style = AiTheme.type.caption)
                    },
                    modifier = Modifier.testTag("ai.training.option.preset.${option.value}"),
                )
            }
        }
        // The wizard writes no preset; the host applies balanced.
        if (preset == null) {
            Caption("No preset written: the host applies balanced.")
        }

        Estimate(state, vm)

        GhostButton(
            text = if (advanced) "Hide advanced settings" else "Advanced settings",
            onClick = { advanced = !advanced },
            modifier = Modifier.testTag("ai.training.settings.advanced"),
            leadingIcon = if (advanced) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
        )
        // While collapsed, the editors leave composition, so their saveable local text is dropped
        // and is rebuilt from the draft when the panel reopens.
        if (advanced) {
            // Each group entry destructures into a heading and the fields listed under it.
            AdvancedFields.GROUPS.forEach { (group, fields) ->
                SectionLabel(group)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    fields.forEach { field -> AdvancedFieldEditor(field, state, vm) }
                }
            }
        }

        // These issue lists sit outside the advanced block, so problems in the hyperparameters,
        // checkpointing and evaluation gate sections stay visible with the panel collapsed.
        FieldIssues("/hyperparameters", state.issues)
        FieldIssues("/checkpointing", state.issues)
        FieldIssues("/evaluation/gate", state.issues)
    }
}

@Composable
private fun AdvancedFieldEditor(
    field: AdvancedField,
    state: WizardUiState,
    vm: TrainingWizardViewModel,
) {
    // Width is clamped to 220–320 dp so several editors share a FlowRow line, and the test tag is
    // built from the field's pointer.
    Column(
        modifier = Modifier
            .widthIn(min = 220.dp, max = 320.dp)
            .testTag("ai.training.field.${field.pointer}"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        when (field.kind) {
            FieldKind.BOOL -> {
                // toBooleanStrictOrNull accepts only "true" or "false". Any other content, such as
                // "1", and a missing or non-primitive value all give null, which shows as an
                // unchecked switch.
                val value = (state.draft.get(field.pointer) as? JsonPrimitive)
                    ?.content?.toBooleanStrictOrNull()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Toggling always writes an explicit boolean, so after one toggle the field is
                    // no longer at its default. The switch itself offers no way back to an unset
                    // value.
                    Switch(
                        checked = value ?: false,
                        onCheckedChange = {
                            vm.dispatch(WizardAction.SetField(field.pointer, JsonPrimitive(it)))
                        },
                    )
                    Text(field.label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                }
                // A missing value means the default, labeled as such.
                if (value == null) {
                    Caption("default")
                }
            }
            FieldKind.CHOICE -> {
                Text(field.label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                // An empty display string stands for "no value written" and selects the default
                // chip below.
                val current = field.display(state.draft)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // The default chip dispatches a null value for the pointer, which asks for the
                    // explicit setting to be cleared rather than setting a value.
                    FilterChip(
                        selected = current.isEmpty(),
                        onClick = {
                            vm.dispatch(
                                WizardAction.SetField(field.pointer, null),
                            )
                        },
                        label = { Text("default") },
                    )
                    field.choices.forEach { choice ->
                        FilterChip(
                            selected = current == choice,
                            onClick = {
                                vm.dispatch(
                                    WizardAction.SetField(field.pointer, JsonPrimitive(choice)),
                                )
                            },
                            label = { Text(choice, style = AiTheme.type.caption) },
                        )
                    }
                }
            }
            FieldKind.INT, FieldKind.NUMBER -> {
                // Local text keeps what is typed; the draft gets the parsed value.
                var text by rememberSaveable(field.pointer) {
                    mutableStateOf(field.display(state.draft))
                }
                // Every keystroke updates the local text and dispatches whatever field.parse
                // returns for it, including partial input such as "0." mid-typing. The text box
                // never shows the parsed form.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        vm.dispatch(WizardAction.SetField(field.pointer, field.parse(it)))
                    },
                    label = { Text(field.label) },
                    placeholder = field.defaultText?.let {
                        { Text("default $it", style = AiTheme.type.body) }
                    },
                    singleLine = true,
                    textStyle = AiTheme.type.code,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The field's accepted range, if any.
        field.range?.let { Caption(it) }
        // Issues are listed under the editor that reported them, matched by this field's pointer.
        FieldIssues(field.pointer, state.issues)
    }
}

@Composable
private fun Estimate(state: WizardUiState, vm: TrainingWizardViewModel) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Estimate from the training host",
    ) {
        // Idle, Loading, Failed and Ready each map to one view, and Ready is the only state that
        // shows numbers.
        when (val v = state.validation) {
            Loadable.Idle -> Caption("Validating as you edit…")
            Loadable.Loading -> LoadingState(
                label = "The training host is planning this run…",
            )
            is Loadable.Failed -> FailureBanner(v.failure, onRetry = {
                vm.validatePlan(false)
            })
            is Loadable.Ready -> EstimateBody(
                report = v.value,
                stale = state.currentValidation == null,
            )
        }
    }
}

@Composable
private fun EstimateBody(report: ValidationReport, stale: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (stale) {
            Caption("Updating for your latest edit…")
        }
        // The step count comes from the host's resolved preview. For example,
        // {"hyperparameters":{"max_steps":500}} gives "500". A missing or non-object
        // hyperparameters entry, or a missing max_steps, leaves steps null, and the Steps stat is
        // then omitted.
        val hyper = report.resolvedPreview
            ?.get("hyperparameters") as? JsonObject
        val steps = (hyper?.get("max_steps") as? JsonPrimitive)?.content
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            if (steps != null) MetricStat("Steps", steps)
            // Train rows appear only when the report carries a dataset with a rowsTrain value.
            report.dataset?.rowsTrain?.let { MetricStat("Train rows", "$it") }
            report.estimate?.let { e ->
                MetricStat("Peak memory (est.)", WizardFormat.gib(e.peakBytes))
                MetricStat("Disk (est.)", TrainingFormat.bytes(e.diskBytes))
            }
            // Time is fixed text and is never computed from the report.
            MetricStat("Time", "measured after 20 steps")
        }
        // The host's confidence and basis for the estimate.
        report.estimate?.let { e ->
            Caption("${e.confidence.name.lowercase()} confidence — ${e.basis}")
        }
        // Neither block present: the host has no planning runtime.
        if (report.estimate == null && report.resolvedPreview == null) {
            // Shown only when both the estimate and the resolved preview are absent. If either one
            // is present, the host is treated as able to plan.
            Caption(
                "The host has no planning runtime yet (set up training in step 1); " +
                    "the checks above still apply.",
            )
        }
    }
}
