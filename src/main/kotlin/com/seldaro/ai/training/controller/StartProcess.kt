package com.seldaro.ai.training.controller

import com.seldaro.ai.training.process.ManagedProcess
import com.seldaro.ai.training.process.ManagedProcessHost
import com.seldaro.ai.training.process.ManagedProcessSpec

import java.io.File

import kotlinx.serialization.json.JsonObject

/**
 * Launches the subprocess [argv] with [env], after writing [runtimeJson] to the run's runtime file.
 */
internal fun JobSupervisor.startProcess(attemptDir: File, runtimeJson: JsonObject, argv: List<String>, env: Map<String, String>): ManagedProcess {
    attemptDir.mkdirs()
    // The runtime file is written before launch, so it already exists when the subprocess starts.
    ControllerFiles.writeAtomically(run.runtimeJson, runtimeJson.toString())
    return ManagedProcessHost.start(
        ManagedProcessSpec(argv, env, run.dir, run.stderrLog(attempt)),
    )
}
