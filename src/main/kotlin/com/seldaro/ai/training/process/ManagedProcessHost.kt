package com.seldaro.ai.training.process

/** Starts [ManagedProcess] instances; stateless, safe from any thread. */
object ManagedProcessHost {
    /**
     * Launches [spec]. The child is never wrapped in a launcher — its own pid
     * is the tree root — and runs with exactly [ManagedProcessSpec.env] (the
     * calling process's environment is cleared first). Must be called off the
     * main thread (it creates directories and spawns processes).
     */
    fun start(spec: ManagedProcessSpec): ManagedProcess {
        require(spec.argv.isNotEmpty()) { "ManagedProcessHost: empty argv" }
        val builder = ProcessBuilder(spec.argv)
        spec.workingDir?.let { builder.directory(it) }
        val environment = builder.environment()
        // The child sees only spec.env, with nothing inherited from this process.
        environment.clear()
        environment.putAll(spec.env)

        // Stdout and stderr share one file, so tailed lines cannot be told apart by stream.
        builder.redirectErrorStream(true) // one merged stream; lines interleave by arrival
        val outputLog = spec.outputLog
        if (outputLog != null) {
            outputLog.absoluteFile.parentFile?.mkdirs()
            // Appending keeps earlier runs, so a tailer starting at offset 0 replays old output
            // too.
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(outputLog))
        } else {
            // Nothing reads this stream, so output is dropped instead of filling a pipe.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        }
        builder.redirectInput(ProcessBuilder.Redirect.PIPE) // the stdin control channel

        return ManagedProcess(builder.start(), spec)
    }
}
