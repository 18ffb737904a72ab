/*
 * Turns editor key-down events into save, find-toggle, undo and redo actions, passing the captured
 * screen state, stacks and view-model on to shared helper functions. The handler is itself a
 * function from key event to Boolean, so it can be handed straight to a key callback, and
 * returning false leaves the event unconsumed.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.viewmodel.EditorViewModel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope

/**
 * Keyboard shortcuts for the editor surface. Returns true when the key-down
 * event was handled.
 */
internal class EditorKeyHandler(
    private val scope: CoroutineScope,
    private val activeTab: State<EditorTab?>,
    private val vm: EditorViewModel,
    private val fieldValue: MutableState<TextFieldValue>,
    private val showFind: MutableState<Boolean>,
    private val redoStack: ArrayDeque<TextFieldValue>,
    private val undoStack: ArrayDeque<TextFieldValue>,
    private val undoCap: Int,
) : (KeyEvent) -> Boolean {

    override fun invoke(ev: KeyEvent): Boolean {
        // Key-up is ignored, so one press and release fires each action once, not twice.
        if (ev.type != KeyEventType.KeyDown) return false
        var handled = true
        // Ctrl and Meta count the same, so each shortcut works with either modifier.
        val mod = ev.isCtrlPressed || ev.isMetaPressed
        val shift = ev.isShiftPressed
        // Ctrl/Cmd+S saves, +F toggles find, +Shift+Z or +Y redoes, +Z undoes.
        when {
            mod && ev.key == Key.S         -> saveActive(scope, activeTab, vm, fieldValue)
            mod && ev.key == Key.F         -> showFind.value = !showFind.value
            // This branch must stay above the plain Z branch, or Ctrl+Shift+Z would match Z first
            // and undo instead of redo.
            mod && shift && ev.key == Key.Z -> doRedo(redoStack, undoStack, undoCap, vm, fieldValue, activeTab)
            mod && ev.key == Key.Z         -> doUndo(undoStack, redoStack, undoCap, vm, fieldValue, activeTab)
            mod && ev.key == Key.Y         -> doRedo(redoStack, undoStack, undoCap, vm, fieldValue, activeTab)
            else -> handled = false
        }
        return handled
    }
}
