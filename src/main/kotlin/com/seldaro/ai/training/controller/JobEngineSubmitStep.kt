/*
 * Creates the run directory and any missing parents, then passes the layout to the input writer.
 */
package com.seldaro.ai.training.controller

internal class JobEngineSubmitStep(
    private val run: RunDirLayout,
    private val writeInputs: (RunDirLayout) -> Unit,
) {
    fun execute() {
        run.dir.mkdirs()
        writeInputs(run)
    }
}
