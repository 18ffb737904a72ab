package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileWriter
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes the annotations JSON file on desktop via a temp file that is then
 * renamed onto the target. Creates the parent directory first if it doesn't exist.
 */
internal class DesktopAnnotationsFileWriter(
    private val annotationsFile: File,
) : AnnotationsFileWriter {
    override suspend fun write(raw: String) {
        annotationsFile.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(annotationsFile.parentFile, annotationsFile.name + ".tmp")
        // A failure while writing damages only the .tmp file.
        tmp.writeText(raw)
        Files.move(tmp.toPath(), annotationsFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
