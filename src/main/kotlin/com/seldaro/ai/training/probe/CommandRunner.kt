package com.seldaro.ai.training.probe

import com.seldaro.ai.training.process.ShortRun
import com.seldaro.ai.training.process.ShortRunOutput
import java.io.File

/**
 * Runs a short-lived, bounded command for probes. Injected so the probe stays unit-testable
 * off-device. Production = [Default] → [ShortRun.run].
 */
interface CommandRunner {
    /**
     * Defaults declared here also apply when callers go through an implementation, since overrides
     * cannot redeclare them.
     */
    suspend fun run(
        argv: List<String>,
        env: Map<String, String>,
        timeoutMillis: Long,
        workingDir: File? = null,
        stdin: String? = null,
    ): ShortRunOutput

    /** Delegates to [ShortRun.run], leaving its remaining parameters at their defaults. */
    object Default : CommandRunner {
        /**
         * Forwards every argument positionally, so the parameter order must match ShortRun.run's
         * leading parameters.
         */
        override suspend fun run(
            argv: List<String>,
            env: Map<String, String>,
            timeoutMillis: Long,
            workingDir: File?,
            stdin: String?,
        ): ShortRunOutput =
            ShortRun.run(
                argv,
                env,
                timeoutMillis,
                workingDir,
                stdin,
            )
    }
}
