/*
 * Writes a validation's spec JSON, optional capability report and host context into three given
 * files.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.trainingJson

import java.io.File

import kotlin.text.Charsets

private suspend fun writeValidationFiles(
    specFile: File,
    specJson: String,
    report: CapabilityReport?,
    capabilitiesFile: File,
    contextFile: File,
    controller: DesktopTrainingController,
) {
    specFile.writeText(specJson, Charsets.UTF_8)
    // A null report leaves the capabilities file untouched, so any earlier copy remains.
    report?.let {
        capabilitiesFile.writeText(trainingJson.encodeToString(CapabilityReport.serializer(), it))
    }
    contextFile.writeText(controller.hostContext().toString())
}
