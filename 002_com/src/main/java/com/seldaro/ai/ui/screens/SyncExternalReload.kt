package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ai.model.EditorTab

/**
 * Applies an external reload to the text being edited.
 *
 * The field only takes the reloaded content when the reload targets the file
 * currently open.
 */
internal fun syncExternalReload(
    externalReloadTick: State<Long>,
    externalReloadPath: State<String?>,
    activeTab: State<EditorTab?>,
    fieldValue: MutableState<TextFieldValue>,
) {
    // A tick of zero means no reload has happened yet, and a null path has nothing to match.
    if (externalReloadTick.value > 0 && externalReloadPath.value != null) {
        if (externalReloadPath.value == activeTab.value?.fullPath) {
            // Replacing the whole value resets the selection, and null content gives an empty
            // field.
            fieldValue.value = TextFieldValue(activeTab.value?.content ?: "")
        }
    }
}
