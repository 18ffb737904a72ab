package com.seldaro.ai.engine

import java.io.File
import java.time.Instant

/**
 * Filesystem locations where a packaged engine binary is expected to live.
 */
object EngineBinaryLocations {
    /**
     * Last-modified time of the jar this code was loaded from, or null when
     * it was not loaded from a jar file.
     */
    fun appBuildInstant(): Instant? = try {
        // codeSource can be null, and then there is no jar to date, so the result is null.
        val location = EngineProcessManager::class.java.protectionDomain.codeSource?.location
        location
            ?.let { File(it.toURI()) }
            ?.takeIf { it.isFile && it.name.endsWith(".jar") }
            ?.let { Instant.ofEpochMilli(it.lastModified()) }
    } catch (_: Exception) {
        // toURI and File(URI) throw on locations that are not plain file URIs; those count as "not
        // from a jar".
        null
    }

    /**
     * Candidate locations for a bundled engine, in the order they should be
     * tried: the Compose resources directory property first, then layouts
     * relative to the jpackage launcher.
     */
    fun bundledCandidates(): List<File> {
        val candidates = mutableListOf<File>()
        val name = "seldaro-ai-engine"

        fun addIfDirectory(directoryPath: String?) {
            // An unset or blank property adds no candidate.
            if (directoryPath.isNullOrBlank()) return
            candidates += File(directoryPath, name)
        }

        addIfDirectory(System.getProperty("compose.application.resources.dir"))

        // Derive layouts relative to the jpackage launcher when present.
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let { launcherPath ->
            val launcher = File(launcherPath).absoluteFile
            // A launcher with no parent directory adds no launcher-relative candidates.
            val launcherDir = launcher.parentFile ?: return@let
            // Next to the launcher itself.
            candidates += File(launcherDir, name)
            // Resource directories under the launcher's parent directory.
            val contentsDir = launcherDir.parentFile
            if (contentsDir != null) {
                candidates += File(contentsDir, "Resources/$name")
                candidates += File(contentsDir, "app/resources/$name")
                candidates += File(contentsDir, "app/$name")
                candidates += File(contentsDir, "lib/app/resources/$name")
            }
        }

        // distinctBy keeps the first occurrence, so removing duplicate paths leaves the try order
        // intact.
        return candidates.distinctBy { it.absolutePath }
    }
}
