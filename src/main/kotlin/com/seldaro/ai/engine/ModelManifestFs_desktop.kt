/*
 * Desktop filesystem checks for finding a model's weight file and reading its size.
 */
package com.seldaro.ai.engine

import java.io.File

fun fileExists(path: String): Boolean = File(path).isFile

fun fileSize(path: String): Long = File(path).length()

fun findFirstWeightFile(dir: String): String? {
    val d = File(dir)
    if (!d.isDirectory) return null

    // Null when the directory can't be listed or nothing matches; otherwise the lowest-named
    // weight file, skipping names containing mmproj in any case.
    return d.listFiles()
        ?.asSequence()
        ?.filter { file ->
            file.isFile &&
                file.extension.lowercase() in ModelDirectoryScan.WEIGHT_EXTENSIONS
        }
        ?.filterNot { it.name.lowercase().contains("mmproj") }
        ?.minByOrNull { it.name }
        ?.absolutePath
}
