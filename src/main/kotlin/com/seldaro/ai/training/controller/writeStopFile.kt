/*
 * Asks a run to stop by atomically writing a JSON stop file into its control directory.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.StopReason

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun DesktopTrainingController.writeStopFile(layout: RunDirLayout, mode: StopMode, requestedBy: String?) {
    // Ensures the control directory exists before the write.
    layout.controlDir.mkdirs()
    val payload = buildJsonObject {
        put("mode", mode.wire)
        put("reason", StopReason.USER.wire)
        // A null requester is written as JSON null, not omitted.
        put("requested_by", requestedBy)
        put("ts", ProcessTimestampsFormat.now(config.clock))
    }
    ControllerFiles.writeAtomically(layout.stopFile, payload.toString())
}
