/*
 * Reads the run directory's export JSON file as a JSON object through ControllerFiles each time it
 * is invoked.
 */
package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonObject

private class ExportJsonReader(
    private val layout: RunDirLayout
) {

    suspend operator fun invoke(): JsonObject =
        ControllerFiles.readObject(layout.exportJson)
}
