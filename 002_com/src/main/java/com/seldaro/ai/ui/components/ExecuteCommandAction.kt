/*
 * Wraps a command and its callback as a no-argument action that passes both to executeCommand.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.commands.PaletteCommand

class ExecuteCommandAction(
    private val cmd: PaletteCommand,
    private val onExecuted: (PaletteCommand) -> Unit,
) : () -> Unit {
    override fun invoke() {
        executeCommand(onExecuted, cmd)
    }
}
