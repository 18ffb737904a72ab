/*
 * Adapts the controller to a Compose effect result, so disposal silences its pending callbacks.
 */
package com.seldaro.ai.ui.workspace

import androidx.compose.runtime.DisposableEffectResult

private class WorkspaceSetupDisposable(private val controller: WorkspaceFlowController) :
    DisposableEffectResult {
    override fun dispose(): Unit = controller.dispose()
}
