/*
 * Asks the user to pick a new file or folder for a model record, then starts a reference import of
 * that path under the record's name. The import runs inside runJob, which also receives the busy,
 * failure and notice callbacks. If the picker returns null, the function returns early and no job
 * starts.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.TrainingController
import kotlinx.coroutines.CoroutineScope

/** Lets the user locate a record's file or folder again and re-registers it
 * from the picked path. */
internal suspend fun locateRecord(
    record: LocalModelRecord,
    fs: FileSystem,
    controller: TrainingController,
    scope: CoroutineScope,
    busy: String?,
    setBusy: (String?) -> Unit,
    setFailure: (JobFailure?) -> Unit,
    setNotice: (String?) -> Unit,
) {
    // A "safetensors-dir" format gets a folder picker. Any other format gets a file picker limited
    // to "gguf".
    val picked = if (record.format.wire == "safetensors-dir") {
        fs.pickDirectory("Locate ${record.displayName}")
    } else {
        fs.pickFile("Locate ${record.displayName}", listOf("gguf"))
    } ?: return
    // The busy key is "locate:" plus the record id.
    runJob(scope, busy, setBusy, setFailure, setNotice, "locate:${record.id}") {
        val started = controller.importModel(
            ModelImportRequest(
                path = picked,
                mode = ImportMode.REFERENCE,
                name = record.displayName,
            ),
        )
        "Re-registering from $picked (job ${started.jobId}); the content hash decides whether it is the same model."
    }
}
