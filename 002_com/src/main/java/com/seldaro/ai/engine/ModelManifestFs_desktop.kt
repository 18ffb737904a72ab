package com.seldaro.ai.engine

import java.io.File

/**
 * JVM actuals for the manifest file helpers, built on plain `java.io`.
 */
actual fun fileExists(path: String): Boolean = File(path).isFile

actual fun fileSize(path: String): Long = File(path).length()

actual fun findFirstWeightFile(dir: String): String? {
    val root = File(dir)
    if (!root.isDirectory) return null
    // listFiles() returns null on an I/O error; file order is whatever the filesystem gives, so
    // "first" is not stable.
    return root.listFiles()
        ?.firstOrNull { it.isFile && it.extension.lowercase() in setOf("gguf", "onnx", "bin", "safetensors") }
        ?.absolutePath
}
