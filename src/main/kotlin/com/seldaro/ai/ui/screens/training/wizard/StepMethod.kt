/*
 * Renders the method step of the training wizard from one WizardUiState: it reads the draft
 * through SpecLenses, lists objective and adapter choices built by WizardOptions, and never edits
 * the draft itself, sending every selection to the view model as a WizardAction. Base facts drawn
 * from the draft and the loaded model list feed both the adapter choices and the fit estimate.
 * Field issues for this step come last.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionCheck
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

/** The method step: the training objective and the adapter, shown together,
 * with a memory fit estimate for the chosen adapter when the base is known. */
@Composable
internal fun StepMethod(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
) {
    val draft = state.draft
    val report = state.report
    // While the model list has no loaded value, an empty list is passed instead, so facts may be
    // null both for unlisted bases and before loading finishes.
    val facts = BaseFacts.of(draft, state.models.valueOrNull.orEmpty())
    Column(
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("Objective")
        val objective = draft.get(SpecLenses.OBJECTIVE)
        // A radio is marked selected only when its value equals the draft's objective, so an unset
        // objective leaves every radio unselected.
        for (option in WizardOptions.objectives(draft, report)) {
            OptionRadio(
                option = option,
                selected = option.value == objective,
                group = "objective",
                onSelect = { vm.dispatch(WizardAction.SetObjective(option.value)) },
            )
        }
        // Opt-in switch for the experimental methods.
        OptionCheck(
            option = WizardOption(
                value = "allow_experimental",
                label = "Allow experimental methods",
                enabled = true,
                reason = "ORPO, and DPO / ORPO on MLX, are experimental: they run, but " +
                    "are not held to the same guarantees",
            ),
            checked = draft.get(SpecLenses.ALLOW_EXPERIMENTAL) == true,
            group = "method",
            onToggle = { vm.dispatch(WizardAction.SetAllowExperimental(it)) },
        )

        SectionLabel("Adapter")
        val adapter = draft.get(SpecLenses.ADAPTER)
        val paramCount = facts?.paramCount
        // Without facts the parameter count stays null and empty ArchHints are passed, so adapter
        // options are still listed.
        val arch = facts?.arch ?: ArchHints()
        for (opt in WizardOptions.adapters(draft, report, paramCount, arch)) {
            OptionRadio(
                option = opt,
                selected = opt.value == adapter,
                group = "adapter",
                onSelect = { vm.dispatch(WizardAction.SetAdapter(opt.value)) },
            )
        }
        // The fit estimate needs the base facts; without them a caption
        // explains why no estimate is shown.
        when {
            facts == null ->
                Caption(
                    "Memory estimates appear for catalogue and registry bases; " +
                        "an unlisted base is measured after the first steps.",
                )
            // The first branch has already caught a null facts, so facts is non-null here; with
            // known facts but no adapter chosen, nothing is shown.
            adapter != null ->
                FitPill(WizardOptions.fitFor(draft, report, facts.paramCount, facts.arch))
        }
        // The pointer ties this list to the method part of the spec.
        FieldIssues(pointer = "/method", issues = state.issues)
    }
}
