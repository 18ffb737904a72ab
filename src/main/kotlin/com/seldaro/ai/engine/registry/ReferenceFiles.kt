/*
 * Provides the file-level helpers behind referenced-file bookkeeping: a shared JSON format, a
 * snapshot of a path's size, modification time and file key, a check of a stored snapshot against
 * a fresh one, and a text write through a temporary file. A snapshot from statOf is what driftOf
 * compares against the registered record.
 */
package com.seldaro.ai.engine.registry

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets JSON with extra fields still decode, and encodeDefaults writes
 * default-valued fields out as well.
 */
val RefJson = Json {
    ignoreUnknownKeys = true
    prettyPrint = true
    encodeDefaults = true
}

/**
 * A missing, unreadable or access-denied path yields null instead of an exception.
 */
fun statOf(path: Path): FileStat? = try {
    val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
    // fileKey is null on filesystems that supply none and is kept as its string form.
    FileStat(
        sizeBytes = attrs.size(),
        mtimeMs = attrs.lastModifiedTime().toMillis(),
        fileKey = attrs.fileKey()?.toString(),
    )
} catch (_: IOException) {
    null
} catch (_: SecurityException) {
    null
}

/** null ⇔ the file is unchanged; otherwise a description of how it drifted. */
internal fun driftOf(registered: RefFile, now: FileStat): String? = when {
    // Checks run in order, so a size change wins: 100 then 120 bytes gives "size changed from 100
    // to 120 bytes" even if mtime also moved.
    registered.sizeBytes != now.sizeBytes -> "size changed from ${registered.sizeBytes} to ${now.sizeBytes} bytes"
    registered.mtimeMs != now.mtimeMs -> "modified since it was registered"
    // The file key counts only when both sides have one; a null on either side skips this check.
    registered.fileKey != null && now.fileKey != null && registered.fileKey != now.fileKey ->
        "replaced by a different file at the same path"
    else -> null
}

/** Write-to-temp + atomic rename (never a half-written file). Falls back to a plain replace on
 *  filesystems without atomic move. */
internal fun writeTextAtomically(target: File, text: String) {
    // The temp file sits beside the target so the move stays within one directory; a leftover
    // ".tmp" is overwritten on the next write.
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    try {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        // This replace is not atomic.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
