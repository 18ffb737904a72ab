/*
 * Renders the first wizard step, which offers three ways to open an existing training spec and
 * hands each to the view model. A spec can come from a file picker, from a file dropped onto the
 * whole column, or from JSON pasted into a text field. canPick and canDrop control whether the
 * picker and drop paths appear; the paste field is always shown.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardUiState
import kotlinx.coroutines.launch

/**
 * The wizard's first step: open a saved spec (picked, dropped or pasted as JSON) or build a new one
 * with the action bar's forward button.
 */
@Composable
fun StepOpenSpec(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    canPick: Boolean,
    canDrop: Boolean,
) {
    // Dropped files are opened in a coroutine from this scope, which is cancelled when the step
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The pasted text is kept only in this composable, so it starts empty each time the step
    // enters composition and is not cleared by opening it.
    var text by remember { mutableStateOf("") }
    // The drop target covers the full column, and only the first dropped path is opened, whatever
    // its extension.
    Column(
        Modifier.fillMaxWidth().externalFileDropTarget(canDrop) { paths ->
            paths.firstOrNull()?.let { scope.launch { vm.openSpecPath(it) } }
        },
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        Caption("Start from a saved training spec, or build a new one step by step.")
        if (canPick) {
            SecondaryButton(
                "Open spec file…",
                vm::pickSpecFile,
                Modifier.testTag("ai.training.openSpec.pick"),
                leadingIcon = Icons.Filled.FolderOpen,
            )
        }
        if (canDrop) Caption("You can also drop a spec file here.")
        SectionLabel("Paste a spec (JSON)")
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("ai.training.openSpec.text"),
            placeholder = { Text("{ \"name\": …, \"base_model\": …, \"dataset\": … }") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The button is disabled while the text is blank; the whole field is passed to
            // vm.openSpecText unchanged, without trimming.
            SecondaryButton(
                "Open pasted spec",
                { vm.openSpecText(text) },
                Modifier.testTag("ai.training.openSpec.open"),
                enabled = text.isNotBlank(),
            )
        }
    }
}
