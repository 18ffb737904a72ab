/*
 * Collects the engine's change flow and marks the controller dirty on each emission, suspending
 * for as long as collection runs.
 */
package com.seldaro.ai.training.controller

private class NewEngineCollector(
    private val e: JobEngine,
    private val controller: DesktopTrainingController
) {

    suspend operator fun invoke() {
        e.changes.collect(NewEngineChangesCollector(controller))
    }
}
