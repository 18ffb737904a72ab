package com.seldaro.ai.training.controller

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Small JVM file helpers shared by the controller's state stores. Atomic files
 * are written to a temp sibling and moved over the target with ATOMIC_MOVE, so
 * a crash mid-write never leaves a truncated target.
 */
internal object ControllerFiles {
    val JSON = Json { ignoreUnknownKeys = true }

    fun writeAtomically(target: File, text: String) {
        val dir = target.absoluteFile.parentFile
            ?: throw IOException("no parent for ${target.path}")
        dir.mkdirs()
        // Same directory as the target, so the move is a rename on one filesystem, which
        // ATOMIC_MOVE needs.
        val temp = File.createTempFile(".${target.name}.", ".tmp", dir)
        try {
            FileOutputStream(temp).use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // Flushes the bytes to disk before the rename makes them visible under the target
                // name.
                out.fd.sync()
            }
            try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback is not atomic, so a crash here can leave a partial target.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp no longer exists; on failure this removes the
            // leftover.
            temp.delete()
        }
    }

    fun readObject(file: File): JsonObject? {
        if (!file.isFile) return null
        // Missing, unreadable, malformed and non-object files all give null alike.
        return runCatching { JSON.parseToJsonElement(file.readText(Charsets.UTF_8)) as? JsonObject }
            .getOrNull()
    }

    /** Best-effort recursive delete; returns the paths that could not be removed. */
    fun deleteTree(dir: File): List<String> {
        if (!dir.exists()) return emptyList()
        val failed = mutableListOf<String>()
        // Bottom-up deletes children before their parent. A failed child leaves its parents
        // non-empty, so those are reported too.
        dir.walkBottomUp().forEach { file ->
            if (!file.delete() && file.exists()) failed += file.path
        }
        return failed
    }
}
