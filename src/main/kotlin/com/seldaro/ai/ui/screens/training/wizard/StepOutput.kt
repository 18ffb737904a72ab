/*
 * Renders the training wizard's output step: name fields, artifact checkboxes with estimated
 * sizes, keep-merged and register toggles, and a sample-prompt editor. Every edit is sent to the
 * view model as a WizardAction. What is shown is read back from state.draft, state.issues,
 * state.models and state.report, so the screen follows whatever the reducer produces. The
 * merged_hf artifact is taken out of the generic list and shown as its own toggle.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionCheck
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.TrainingWizardReducer
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Names, artifact choices and sample prompts. */
@Composable
fun StepOutput(state: WizardUiState, vm: TrainingWizardViewModel) {
    val spec = state.draft
    // params is null when BaseFacts yields nothing for the draft or has no parameter count, for
    // example while the model list is still empty; that hides every size estimate and the
    // large-merge warning.
    val params = BaseFacts.of(spec, state.models.valueOrNull.orEmpty())?.paramCount
    // A LoRA rank of 16 is assumed when the spec sets none; the rank is used only for the size
    // estimates.
    val lora = (spec.get(SpecLenses.LORA_R)?.toInt() ?: 16)
    // Checked states come from the reducer's effective artifact set rather than straight from the
    // spec, so the checkboxes and the keep-merged toggle agree with it.
    val selected = TrainingWizardReducer.effectiveArtifacts(spec)
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        SectionLabel("Names")
        OutlinedTextField(
            value = spec.get(SpecLenses.NAME).orEmpty(),
            onValueChange = { v -> vm.dispatch(WizardAction.SetName(v)) },
            modifier = Modifier.fillMaxWidth().testTag("ai.training.output.name"),
            singleLine = true, textStyle = AiTheme.type.code, label = { Text("Name") },
        )
        // Issues are matched by path, so only those under "/name" appear beneath this field.
        FieldIssues("/name", state.issues)
        OutlinedTextField(
            value = spec.get(SpecLenses.MODEL_NAME).orEmpty(),
            onValueChange = { v -> vm.dispatch(WizardAction.SetModelName(v)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Output model name") },
        )
        OutlinedTextField(
            value = spec.get(SpecLenses.DISPLAY_NAME).orEmpty(),
            onValueChange = { v -> vm.dispatch(WizardAction.SetDisplayName(v)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Display name in the model picker") },
        )

        SectionLabel("Artifacts")
        // merged_hf is left out here because the keep-merged toggle below controls it; the toggle
        // stays checked while "merged_hf" is in selected.
        WizardOptions.artifacts(spec, state.report)
            .filterNot { it.value == "merged_hf" }
            .forEach { option ->
                val size = params?.let { ArtifactSizes.bytes(option.value, it, lora) }
                // An estimated size replaces the option's own detail text; without params, the
                // original detail stays.
                OptionCheck(option.copy(detail = size?.let { "≈ ${TrainingFormat.bytes(it)}" } ?: option.detail),
                    option.value in selected, "artifact",
                    { v -> vm.dispatch(WizardAction.ToggleArtifact(option.value, v)) })
            }
        val merged = "merged_hf" in selected
        OptionCheck(
            WizardOption("keep_merged", "Keep merged weights for retraining", enabled = true,
                detail = "lets the next run continue from this one (merged_hf, 2 bytes per parameter)"),
            merged, "output", { v -> vm.dispatch(WizardAction.SetKeepMerged(v)) },
        )
        // At 2 bytes per parameter, a base with 9,000,000,000 parameters passes the 8.5 billion
        // threshold and shows about 18,000,000,000 bytes.
        if (merged && params != null && params > 8_500_000_000L) {
            Caption("Merged weights of a base this size take ≈ ${TrainingFormat.bytes(params * 2)} of disk.",
                AiStatus.Warning)
        }
        OptionCheck(
            WizardOption("register", "Register for chat", enabled = true,
                detail = "adds the verified GGUF to the model registry and the chat picker"),
            spec.get(SpecLenses.REGISTER) ?: true, "output",
            { v -> vm.dispatch(WizardAction.SetRegister(v)) },
        )
        FieldIssues("/output", state.issues)

        SectionLabel("Sample prompts")
        SamplePrompts(state, vm)
        FieldIssues("/evaluation/samples", state.issues)
    }
}

@Composable
private fun SamplePrompts(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Each sample is a conversation array; the prompt shown is the string content of its last
    // message, and entries without one are dropped.
    val existing = (state.draft.get(SpecLenses.SAMPLE_PROMPTS) as? JsonArray)
        ?.mapNotNull { (it as? JsonArray)?.lastOrNull()
            ?.let { m -> (m as? JsonObject)?.get("content")
                ?.let { c -> (c as? JsonPrimitive)?.content } } }
        .orEmpty()
    // The text is seeded once from the draft and then kept locally. Typing 20 lines keeps all 20
    // in the field, but only the first 16 reach the spec.
    var text by rememberSaveable { mutableStateOf(existing.joinToString("\n")) }
    Caption("One prompt per line; after training each is answered by the base and by the tuned model " +
        "(up to $MAX_SAMPLE_PROMPTS).")
    OutlinedTextField(
        value = text,
        onValueChange = { v -> text = v
            vm.dispatch(WizardAction.SetSamplePrompts(v.lines().take(MAX_SAMPLE_PROMPTS))) },
        modifier = Modifier.fillMaxWidth().testTag("ai.training.output.samplePrompts"),
        minLines = 3, textStyle = AiTheme.type.body,
    )
}

/**
 * Caps the number of prompts, both in the caption and in what is dispatched.
 */
private const val MAX_SAMPLE_PROMPTS = 16
