/*
 * Writes the export for one run by passing the job record, its JSON spec and the run layout to
 * ExportJob.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.TrainingJobRecord

import kotlinx.serialization.json.JsonObject

internal class RunExportStep(
    private val record: TrainingJobRecord,
    private val spec: JsonObject,
    private val run: RunDirLayout,
) {
    fun execute() {
        ExportJob.writeRunExport(record, spec, run)
    }
}
