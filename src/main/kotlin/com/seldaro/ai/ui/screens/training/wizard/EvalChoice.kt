/*
 * Edits the training wizard's eval dataset ref through three controls. Each control dispatches
 * WizardAction.SetEvalRef to the view model rather than keeping the ref itself. The percent field
 * forwards its text through EvalRefs.split. The path field and its button both build a ref with
 * source "path". The text fields hold their own strings and the view model receives only refs, so
 * the last dispatch from any control decides the eval ref.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

@Composable
internal fun EvalChoice(state: WizardUiState, vm: TrainingWizardViewModel) {
    // Both texts live only in this composable and start empty; they are not read back from state.
    var percent by remember { mutableStateOf("") }
    // This is separate from percent, so switching between the two inputs keeps what was typed in
    // each.
    var evalPath by remember { mutableStateOf("") }

    Column {
        OutlinedTextField(
            percent,
            {
                percent = it
                // Only a non-null result from EvalRefs.split is dispatched, so text it rejects
                // stays in the field while the previous eval ref is kept.
                EvalRefs.split(it)?.let { r -> vm.dispatch(WizardAction.SetEvalRef(r)) }
            },
        )
    }

    Column {
        TextButton(
            onClick = {
                if (evalPath.isNotBlank()) {
                    // The button sends the typed path again as a path ref and does nothing for a
                    // blank path, so unlike the field it never clears the ref.
                    vm.dispatch(WizardAction.SetEvalRef(ref("source" to "path", "path" to evalPath)))
                }
            },
        ) {
            Text("path")
        }
    }

    Column {
        OutlinedTextField(
            evalPath,
            {
                evalPath = it
                // A blank path clears the eval ref by dispatching null; any other text replaces it
                // with a path ref on every keystroke.
                vm.dispatch(
                    WizardAction.SetEvalRef(
                        if (it.isBlank()) null else ref("source" to "path", "path" to it),
                    ),
                )
            },
        )
    }
}
