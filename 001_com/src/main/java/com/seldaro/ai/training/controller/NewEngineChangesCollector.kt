/*
 * Flow collector that ignores the content of each emitted string and only marks the desktop
 * training controller dirty.
 */
package com.seldaro.ai.training.controller

import kotlinx.coroutines.flow.FlowCollector

private class NewEngineChangesCollector(
    private val controller: DesktopTrainingController
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        controller.markDirty()
    }
}
