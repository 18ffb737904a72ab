package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileReader
import java.io.File

/**
 * Reads the annotations JSON file on desktop. Absence is not an
 * error; the reader then returns null.
 */
internal class DesktopAnnotationsFileReader(
    private val annotationsFile: File,
) : AnnotationsFileReader {
    /**
     * A directory at this path or an unreadable file also yields null.
     */
    override suspend fun read(): String? =
        if (annotationsFile.isFile && annotationsFile.canRead()) annotationsFile.readText() else null
}
