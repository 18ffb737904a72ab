/*
 * Edits the three Alpaca column names of a training draft in a row of text fields. Each field
 * takes its value from the draft's column object. On every keystroke it sends all three names to
 * the view model's setAlpacaColumns, passing the new text for its own field and the current values
 * of the other two. The draft therefore stays the only copy of these values.
 */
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
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Shared section header. */
// Alpaca columns editor (instruction/input/output), each field writes straight to the draft.
@Composable
internal fun AlpacaColumns(state: WizardUiState, vm: TrainingWizardViewModel) {
    // A draft with no column object yields null here, and every field then shows empty.
    val cols = state.draft.get(SpecLenses.ALPACA_COLUMNS)
    // Reads straight from the draft on every recomposition; the fields show whatever the view
    // model last stored, with no local copy.
    fun c(k: String): String = (cols?.get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
    // A JSON null entry, or one that is not a primitive, reads as an empty string.
    val instruction = c("instruction")
    val input = c("input")
    val output = c("output")
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Caption("Alpaca column mapping \u2014 leave empty for instruction / input / output.")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Each handler sends the other two values captured at this recomposition. remember is
            // keyed on those two, so the lambda is rebuilt whenever either changes and never
            // writes back an old value. For example, after typing in input, the instruction
            // handler is rebuilt holding the new input.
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
