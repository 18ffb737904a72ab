package com.seldaro.ai.training.probe

import java.io.File

/**
 * Host-filesystem seam for local (on-device JVM) probing: plain java.io.File reads — no shell, no
 * exec. Injected so probing stays unit-testable off-device. All reads are size-bounded (≤ 1 MiB).
 */
interface HostFiles {
    /** Text contents if [path] is a regular file ≤ 1 MiB; null if missing, unreadable, or too large. */
    fun readText(path: String): String?

    /** Whether [path] exists on the host filesystem. */
    fun exists(path: String): Boolean

    /**
     * Resolve a bare executable [name] against the (captured) `PATH` string plus [extraDirs],
     * returning the absolute path of the first regular, executable match — never consulting the real
     * environment.
     */
    fun which(name: String, pathEnv: String?, extraDirs: List<String> = emptyList()): String?

    /** Real filesystem reads. */
    object Real : HostFiles {
        // 1 MiB is 1,048,576 bytes; anything longer yields null instead of a partial read.
        private const val MAX_BYTES = 1_048_576L

        // Any exception, such as a permission or IO error, becomes null.
        override fun readText(path: String): String? = runCatching {
            val f = File(path)
            // isFile rules out directories and missing paths before the size check.
            if (f.isFile && f.length() <= MAX_BYTES) f.readText() else null
        }.getOrNull()

        // A failing check reports the path as absent instead of throwing.
        override fun exists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

        override fun which(name: String, pathEnv: String?, extraDirs: List<String>): String? {
            // A null PATH leaves only extraDirs; blank segments are dropped, and PATH entries are
            // searched first.
            val dirs = (pathEnv ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() } + extraDirs
            return dirs.asSequence()
                .map { File(it, name) }
                .firstOrNull { it.isFile && it.canExecute() }
                ?.absolutePath
        }
    }
}
