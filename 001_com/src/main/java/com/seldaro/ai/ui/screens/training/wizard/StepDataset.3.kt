package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.SectionTitle
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.LocalAiPalette
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Shared section header. */
@Composable
internal fun WizardSectionHeader(title: String, icon: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        icon()
        SectionTitle(title)
    }
}

@Composable
internal fun WizardSubLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = LocalAiPalette.current.textSecondary)
}

/**
 * A missing key, a non-primitive value or JSON null all read as "", which the caption treats as
 * "use the default name".
 */
private fun JsonObject.j(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

// DPO pair columns editor (chosen/rejected). Composable local state.
@Composable
internal fun DpoPairColumns(state: WizardUiState, vm: TrainingWizardViewModel) {
    val cols = state.draft.get(SpecLenses.DPO_COLUMNS)
    // Keyed on cols, so any change to the draft's column object throws away these local values and
    // re-reads all three fields from it.
    var prompt by rememberSaveable(cols) { mutableStateOf(cols.j("prompt")) }
    var chosen by rememberSaveable(cols) { mutableStateOf(cols.j("chosen")) }
    var rejected by rememberSaveable(cols) { mutableStateOf(cols.j("rejected")) }
    // Always writes all three fields together, so one edit never drops the other two columns.
    fun commit() = vm.setDpoColumns(Json.encodeToString(dpoColumnsObject(prompt, chosen, rejected)))
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Caption("DPO pair column mapping — leave empty for prompt/chosen/rejected.")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Local state is set before commit() so commit() reads the new text, not the previous
            // value.
            OutlinedTextField(value = prompt, onValueChange = { prompt = it; commit() }, label = { Text("prompt") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = chosen, onValueChange = { chosen = it; commit() }, label = { Text("chosen") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = rejected, onValueChange = { rejected = it; commit() }, label = { Text("rejected") }, singleLine = true, modifier = Modifier.weight(1f))
        }
    }
}

// Alpaca columns editor (instruction/input/output), each field writes straight to the draft.
@Composable
private fun AlpacaColumns(state: WizardUiState, vm: TrainingWizardViewModel) {
    val cols = state.draft.get(SpecLenses.ALPACA_COLUMNS)
    // Reads straight from the draft on every recomposition; the fields show whatever the view
    // model last stored, with no local copy.
    fun c(k: String): String = (cols[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    val instruction = c("instruction")
    val input = c("input")
    val output = c("output")
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Caption("Alpaca column mapping \u2014 leave empty for instruction / input / output.")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            OutlinedTextField(
                modifier = Modifier.weight(1f),
                value = instruction,
                onValueChange = remember(vm, input, output) { { v: String -> vm.setAlpacaColumns(v, input, output) } },
                label = { Text("instruction") },
                singleLine = true,
            )
            OutlinedTextField(
                modifier = Modifier.weight(1f),
                value = input,
                onValueChange = remember(vm, instruction, output) { { v: String -> vm.setAlpacaColumns(instruction, v, output) } },
                label = { Text("input") },
                singleLine = true,
            )
            OutlinedTextField(
                modifier = Modifier.weight(1f),
                value = output,
                onValueChange = remember(vm, instruction, input) { { v: String -> vm.setAlpacaColumns(instruction, input, v) } },
                label = { Text("output") },
                singleLine = true,
            )
        }
    }
}
