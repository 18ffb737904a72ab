/*
 * Maps one run directory to the fixed paths of the files and subdirectories inside it, building a
 * new File on each access. Per-attempt files sit under attempts/<n>, and attemptsOnDisk reports
 * which numbers exist there. resolveInside keeps caller-supplied paths within the directory by
 * comparing canonical forms.
 */
package com.seldaro.ai.training.controller

import java.io.File

/** Canonical layout of a run directory. */
class RunDirLayout(dir: File) {
    /**
     * Resolved against the working directory once, at construction, so every path derived below is
     * absolute.
     */
    val dir: File = dir.absoluteFile

    val specJson get() = File(dir, "spec.json")
    val exportJson get() = File(dir, "export.json")
    val runtimeJson get() = File(dir, "runtime.json")
    val specResolved get() = File(dir, "spec.resolved.json")
    val events get() = File(dir, "events.jsonl")
    val controlDir get() = File(dir, "control")
    val stopFile get() = File(controlDir, "stop")
    val checkpointsDir get() = File(dir, "checkpoints")
    val adapterDir get() = File(dir, "adapter")
    val mergedDir get() = File(dir, "merged")
    val ggufDir get() = File(dir, "gguf")
    val evalDir get() = File(dir, "eval")

    val samplesJsonl get() = File(evalDir, "samples.jsonl")

    val importRequest get() = File(dir, "import.json")

    val compareRequest get() = File(dir, "compare.json")

    val provisionRequest get() = File(dir, "provision.json")

    /**
     * The directory name is the decimal attempt number, which attemptsOnDisk parses back with
     * toIntOrNull.
     */
    fun attemptDir(attempt: Int) = File(File(dir, "attempts"), attempt.toString())

    fun runnerEvents(attempt: Int) = File(attemptDir(attempt), "runner-events.jsonl")

    fun stderrLog(attempt: Int) = File(attemptDir(attempt), "stderr.log")

    fun exitJson(attempt: Int) = File(attemptDir(attempt), "exit.json")

    fun planJson(attempt: Int) = File(attemptDir(attempt), "plan.json")

    fun attemptSpecResolved(attempt: Int) = File(attemptDir(attempt), "spec.resolved.json")

    /**
     * Resolves a run-dir-relative (or absolute) path and returns null when its canonical form
     * lies outside the run dir or cannot be determined.
     */
    fun resolveInside(relative: String): File? {
        val requested = File(relative)
        // Absolute input is checked as given and is not placed under dir.
        val candidate = if (requested.isAbsolute) requested else File(dir, relative)
        val canonicalDir = dir.canonicalFile
        // Canonicalization can throw an IOException; that case yields null rather than
        // propagating.
        val canonical = runCatching { candidate.canonicalFile }.getOrNull() ?: return null
        // Path.startsWith matches whole name elements. With dir /runs/a, the input ../b/x becomes
        // /runs/b/x and gives null, and /runs/ab is not accepted either.
        return canonical.takeIf { it.toPath().startsWith(canonicalDir.toPath()) }
    }

    /** Attempt numbers present on disk, in ascending order. */
    fun attemptsOnDisk(): List<Int> =
        File(dir, "attempts")
            .listFiles { f -> f.isDirectory }
            ?.mapNotNull { it.name.toIntOrNull() }
            ?.sorted()
            .orEmpty()
}
