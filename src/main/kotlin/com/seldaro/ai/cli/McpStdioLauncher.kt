package com.seldaro.ai.cli

import com.seldaro.ai.platform.executablePath
import java.io.File

/**
 * The launcher binary names the CLI probes for, both in the install directories derived from
 * `java.home` and on the PATH.
 */
val APP_LAUNCHER_NAMES: List<String> = listOf(
    "seldaro-ai",
    "Seldaro AI",
    "seldaro-ai.exe",
    "Seldaro AI.exe",
)

/** Distinguishes the deliberate no-launcher refusal from a crashed resolution. */
const val CODE_APP_LAUNCHER_MISSING = "app_launcher_missing"

/**
 * Resolves the app-launcher binary:
 *
 *  1. [processLauncher], when it is not blank.
 *  2a. A launcher named in [APP_LAUNCHER_NAMES] inside one of the directories derived from
 *      [javaHome] (see [appLauncherSearchDirs]); the full candidate path is returned.
 *  2b. A launcher found in one of the non-blank [pathEntries]; the bare name is returned.
 *
 * Returns null when nothing is found rather than inventing a path.
 */
fun resolveAppLauncher(
    processLauncher: String? = executablePath(),
    javaHome: String? = System.getProperty("java.home"),
    pathEntries: List<String> = (System.getenv("PATH") ?: "").split(File.pathSeparatorChar),
    isExecutableFile: (String) -> Boolean = { path -> File(path).isFile && File(path).canExecute() },
): String? {
    // Rung 1: what the process reported.
    if (!processLauncher.isNullOrBlank()) return processLauncher

    // Rung 2a: a launcher sitting in the reported runtime's install.
    for (dir in appLauncherSearchDirs(javaHome)) {
        // Directory order outranks name order: every name is tried in one directory before the
        // next directory is probed.
        for (name in APP_LAUNCHER_NAMES) {
            val candidate = dir + File.separatorChar + name
            if (isExecutableFile(candidate)) return candidate
        }
    }

    // Rung 2b: the bare names, probed against real files on the PATH.
    for (dir in pathEntries.filter { it.isNotBlank() }) {
        for (name in APP_LAUNCHER_NAMES) {
            // Returns the bare name, not the probed path; the probe only confirms that an
            // executable file by that name exists on the PATH.
            if (isExecutableFile(dir + File.separatorChar + name)) return name
        }
    }
    return null
}

/** Directories, relative to the runtime directory [javaHome], in which a launcher may sit. */
fun appLauncherSearchDirs(javaHome: String?): List<String> {
    // Without java.home, rung 2a finds nothing and resolution falls through to the PATH.
    if (javaHome.isNullOrBlank()) return emptyList()
    val java = File(javaHome)
    // Levels up from the runtime directory (java.home).
    val ups = listOf(
        java.upDirectory(1)?.let { File(it, "bin") },
        java.upDirectory(2)?.let { File(it, "bin") },
        java.upDirectory(1),
        java.upDirectory(3)?.let { File(it, "MacOS") },
    )
    // E.g. java.home /opt/app/lib/runtime gives /opt/app/lib/bin, /opt/app/bin, /opt/app/lib,
    // /opt/MacOS; levels past the root are null and dropped.
    return ups.filterNotNull().map { it.path }.distinct()
}

private fun File.upDirectory(levels: Int): File? {
    var dir: File? = this
    // parentFile is null above the root or a relative path's first segment, and stays null, so
    // overshooting yields null.
    repeat(levels) { dir = dir?.parentFile }
    return dir
}
