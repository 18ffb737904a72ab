package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.viewmodel.EditorViewModel

// ── Helpers ───────────────────────────────────────────────────────────────

// Records an undo step when the text changed, stores the new value and forwards it to the
// view model when it differs from the active tab's content.
private fun onEditorValueChange(
    vm: EditorViewModel,
    fieldValue: MutableState<TextFieldValue>,
    undoStack: ArrayDeque<TextFieldValue>,
    undoCap: Int,
    redoStack: ArrayDeque<TextFieldValue>,
    activeTab: State<EditorTab?>,
    nv: TextFieldValue,
) {
    if (nv.text != fieldValue.value.text) {
        pushUndo(undoStack, undoCap, redoStack, fieldValue.value)
    }
    fieldValue.value = nv
    // With no active tab the comparison is against null and never matches, so the text is still
    // forwarded.
    if (nv.text != activeTab.value?.content) {
        vm.updateContent(nv.text)
    }
}

private fun onScrollToLineChanged(scrollToLine: MutableState<Int?>, line: Int) {
    scrollToLine.value = line
}
