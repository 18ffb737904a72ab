package com.seldaro.ai.engine

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class EnginePidFile(val file: File) {
    /** The stored record, or null when absent or unparseable. */
    fun read(): EnginePidRecord? {
        if (!file.isFile) return null
        return try {
            EnginePidRecord.parse(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    fun exists(): Boolean = file.exists()

    /** Writes through a same-directory temp file so a reader never observes a
     *  partial PID record. */
    fun write(record: EnginePidRecord) {
        val directory = file.absoluteFile.parentFile
        directory.mkdirs()
        // The temp file sits in the target's own directory so the move stays on one filesystem and
        // can be atomic.
        val temp = File.createTempFile(".${file.name}.", ".tmp", directory)
        try {
            temp.writeText(record.toJson().toString() + "\n")
            try {
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces the file, but the swap is no longer atomic.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes a
            // leftover when writing or moving failed.
            temp.delete()
        }
    }

    /** Deletes the file unless it holds a record naming a pid other than
     *  [pid]. */
    fun deleteIfNames(pid: Long): Boolean {
        val current = read()
        // An absent or unparseable record counts as ours and is deleted.
        if (current != null && current.pid != pid) return false
        return file.delete()
    }

    fun delete(): Boolean = file.delete()
}
