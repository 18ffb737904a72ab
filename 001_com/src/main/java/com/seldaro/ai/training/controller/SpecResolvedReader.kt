/*
 * Reads the run directory's resolved spec file as a JSON object through ControllerFiles each time
 * it is invoked.
 */
package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonObject

private class SpecResolvedReader(
    private val layout: RunDirLayout
) {

    suspend operator fun invoke(): JsonObject =
        ControllerFiles.readObject(layout.specResolved)
}
