/*
 * Provides desktop helpers for text file reads and writes, the running executable's path and the
 * user's home directory, absorbing failures instead of throwing them.
 */
package com.seldaro.ai.platform

import java.io.File
import java.io.FileNotFoundException

val JVM_LAUNCHER_NAMES = setOf("java", "javaw", "java.exe", "javaw.exe")

/**
 * Missing, unreadable or otherwise failing reads all return null, so callers cannot tell them
 * apart.
 */
fun readTextFile(path: String): String? = try {
    File(path).readText()
} catch (_: FileNotFoundException) {
    null
} catch (_: Exception) {
    null
}

fun writeTextFile(path: String, text: String) {
    try {
        val file = File(path)
        // Parent directories are created first so writes into new folders succeed.
        file.parentFile?.mkdirs()
        file.writeText(text)
    } catch (e: Exception) {
        System.err.println("[FileIO] writeTextFile failed: $path")
    }
}

fun executablePath(): String? = try {
    val command = ProcessHandle.current().info().command().orElse(null)
    // Yields null when the process was started through a JVM launcher such as /usr/bin/java.
    if (command == null || isJvmLauncher(command)) null else command
} catch (_: Exception) {
    null
}

fun isJvmLauncher(command: String): Boolean {
    // Both separators are stripped so Windows paths work too: C:\jdk\bin\javaw.exe gives
    // javaw.exe, which matches.
    val executableName = command
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .lowercase()

    return executableName in JVM_LAUNCHER_NAMES
}

fun userHomeDirectory(): String? = System.getProperty("user.home")
