package com.seldaro.ai.cli

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Runs one tool argument vector to completion. A failure to start, or a run that does not
 * finish in time, is reported as a null exit code.
 */
internal fun interface ServiceCommandRunner {
    /** Runs [argv] and reports how it ended; a null exit code means it could not start or was killed. */
    fun run(argv: List<String>): ServiceCommandResult

    /** Processes spawned with [ProcessBuilder], waited on for a bounded time. */
    object Default : ServiceCommandRunner {
        private const val TIMEOUT_SECONDS = 90L
        /**
         * Counted in characters, not bytes; only the last 4,000 characters of output are kept.
         */
        private const val OUTPUT_LIMIT = 4_000

        override fun run(argv: List<String>): ServiceCommandResult =
            try {
                // Output goes to a file rather than a pipe, so a chatty tool cannot stall on a
                // full pipe buffer while we wait.
                val output = File.createTempFile("seldaro-service-", ".out")
                try {
                    val process =
                        ProcessBuilder(argv)
                            .redirectErrorStream(true)
                            .redirectOutput(output)
                            // The tool never reads from the caller's terminal.
                            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                            .start()
                    val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    if (finished) {
                        // Diagnostics only: keep the report short.
                        ServiceCommandResult(process.exitValue(), output.readText().takeLast(OUTPUT_LIMIT).trim())
                    } else {
                        // After the forced kill the process is not waited on again; the finally
                        // block still deletes the output file.
                        process.destroyForcibly()
                        ServiceCommandResult(null, "did not finish within $TIMEOUT_SECONDS s")
                    }
                } finally {
                    output.delete()
                }
            } catch (e: IOException) {
                // A failure to create the temp file is also an IOException and is reported as
                // "could not start".
                ServiceCommandResult(null, "could not start: ${e.message ?: e::class.simpleName}")
            }
    }
}
