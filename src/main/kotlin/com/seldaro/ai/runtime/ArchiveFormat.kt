package com.seldaro.ai.runtime

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Archive formats understood by the extractor: `.zip`, `.tar.gz`/`.tgz` and `.tar`.
 */
enum class ArchiveFormat {
    ZIP, TAR_GZ, TAR;

    companion object {
        /** Inspect first 262 bytes \u2014 enough for tar's `ustar` magic (offset 257). */
        fun detect(file: File): ArchiveFormat {
            // Lowercasing makes the extension match case-insensitive, so "MODEL.TGZ" is TAR_GZ; a
            // name match returns without opening the file.
            val name = file.name.lowercase()
            when {
                name.endsWith(".zip") -> return ZIP
                name.endsWith(".tar.gz") || name.endsWith(".tgz") -> return TAR_GZ
                name.endsWith(".tar") -> return TAR
            }
            // Fall back to magic-byte sniffing for files without conventional extensions.
            val head = ByteArray(262)
            // readNBytes stops at end of file, so read can be under 262, and each check below
            // first needs enough bytes.
            val read = FileInputStream(file).use { it.readNBytes(head, 0, head.size) }
            // ZIP local-file-header magic: PK\x03\x04
            if (read >= 4 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte() &&
                head[2] == 0x03.toByte() && head[3] == 0x04.toByte()) {
                return ZIP
            }
            // gzip magic: \x1F\x8B
            if (read >= 2 && (head[0].toInt() and 0xFF) == 0x1F &&
                (head[1].toInt() and 0xFF) == 0x8B) {
                // Any gzip stream is reported as TAR_GZ; the inner tar header is not checked.
                return TAR_GZ
            }
            // tar magic at offset 257: "ustar"
            if (read >= 262 &&
                String(head, 257, 5, Charsets.US_ASCII) == "ustar") {
                return TAR
            }
            // Empty files, and files without zip or gzip magic that are too short for the ustar
            // check, end up here.
            throw IOException(
                "Unrecognised archive format: ${file.name}"
            )
        }
    }
}
