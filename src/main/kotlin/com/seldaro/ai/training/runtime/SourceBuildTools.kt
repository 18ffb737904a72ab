package com.seldaro.ai.training.runtime

import java.io.File

/**
 * The toolchain a host source build needs: an executable `cmake` found on PATH or in common
 * install directories, an executable `nvcc` at exactly [DEFAULT_NVCC], and a job count.
 */
data class SourceBuildTools(
    val cmake: String?,
    val nvcc: String?,
    /** Half the available processors, clamped to 1..8. */
    val jobs: Int,
) {
    companion object {
        const val DEFAULT_NVCC = "/usr/local/cuda/bin/nvcc"

        fun detect(env: Map<String, String> = System.getenv()): SourceBuildTools {
            val pathDirs = (env["PATH"] ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() }
            // PATH entries are searched first, in order, then the fixed directories, and the first
            // executable found wins. An unset PATH searches only the fixed directories.
            val cmake = (pathDirs + listOf("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin"))
                .map { File(it, "cmake") }
                .firstOrNull { it.isFile && it.canExecute() }
                ?.path

            val defaultNvcc = File(DEFAULT_NVCC)
            // nvcc is never looked up on PATH, so it is null unless it is installed at exactly
            // this path.
            val nvcc =
                when { defaultNvcc.isFile && defaultNvcc.canExecute() -> defaultNvcc.path else -> null }

            val cores = Runtime.getRuntime().availableProcessors()
            // For example, 1 core gives 0, raised to 1; 6 cores give 3; 32 cores give 16, capped
            // at 8.
            val jobs = (cores / 2).coerceIn(1, 8)
            return SourceBuildTools(cmake, nvcc, jobs)
        }
    }
}
