/*
 * Turns key-down events with Ctrl or ⌘ into shortcut values and carries them on a buffered shared
 * flow from the window to the shell.
 */
package com.seldaro.ai

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.seldaro.ai.platform.GlobalShortcut
import kotlinx.coroutines.flow.MutableSharedFlow

/** The window's global shortcuts: its key handler emits them, the shell's [ShortcutCollector] acts on them. */
internal val globalShortcuts = MutableSharedFlow<GlobalShortcut>(extraBufferCapacity = 8)

/** Ctrl (⌘ on macOS) with K toggles the palette, O opens a project, N starts a chat, 1 goes to Code. */
internal fun globalShortcutFor(event: KeyEvent): GlobalShortcut? {
    // Key-ups and keys pressed without Ctrl or Meta return null, so the event is not consumed.
    if (event.type != KeyEventType.KeyDown || !(event.isCtrlPressed || event.isMetaPressed)) return null
    // Extra modifiers disqualify the event: Ctrl+Shift+K is not the palette shortcut.
    if (event.isShiftPressed || event.isAltPressed) return null
    return when (event.key) {
        Key.K -> GlobalShortcut.CommandPalette
        Key.O -> GlobalShortcut.OpenProject
        Key.N -> GlobalShortcut.NewChat
        Key.One -> GlobalShortcut.GoToCode
        else -> null
    }
}
