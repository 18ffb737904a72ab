/*
 * Turns key-down events into selection moves over a list of commands. Down and Tab step forward
 * with wraparound, Up steps back, Enter runs the selected command and Escape calls onDismiss. Any
 * other key, and every non-key-down event, returns false so the event is left unconsumed.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.seldaro.ai.commands.PaletteCommand

class PaletteKeyHandler(
    private val safeIndex: Int,
    private val onDismiss: () -> Unit,
    private val results: State<List<PaletteCommand>>,
    private val selectedIndex: MutableIntState,
    private val onExecuted: (PaletteCommand) -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, so one press acts only once.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        when (event.key) {
            Key.DirectionDown,
            Key.Tab,
            -> {
                if (results.value.isNotEmpty()) {
                    // The step starts from safeIndex, not from selectedIndex; with 3 results,
                    // index 2 wraps to (2 + 1) % 3 = 0.
                    selectedIndex.intValue =
                        (safeIndex + 1) %
                                results.value.size
                }
                return true
            }

            Key.DirectionUp -> {
                if (results.value.isNotEmpty()) {
                    // Adding the size keeps the left operand non-negative: from 0 with 3 results,
                    // (0 - 1 + 3) % 3 = 2.
                    selectedIndex.intValue =
                        (safeIndex - 1 + results.value.size) %
                                results.value.size
                }
                return true
            }

            Key.Enter -> {
                // getOrNull makes Enter do nothing when safeIndex is outside the list, though the
                // key is still consumed.
                results.value
                    .getOrNull(safeIndex)
                    ?.let { cmd ->
                        executeCommand(onExecuted, cmd)
                    }
                return true
            }

            Key.Escape -> {
                onDismiss()
                return true
            }
        }
        return false
    }
}
