/*
 * Appends formatted log entries to a file through a buffered writer, flushing every ten writes and
 * rotating once the file exceeds 5 MiB. Rotation keeps a single backup with a .1 suffix, replacing
 * any older one, then reopens the writer in append mode.
 */
package com.seldaro.ai.platform

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class FileSink(private val logFile: File) : LogSink {
    init {
        logFile.parentFile?.mkdirs()
    }

    private var writer: BufferedWriter = openWriter()
    private var writeCount = 0

    private fun openWriter(): BufferedWriter =
        BufferedWriter(FileWriter(logFile, true))

    override fun write(entry: LogEntry) {
        rotateIfNeeded()

        writer.write(entry.formatted())
        writer.newLine()
        writeCount++

        if (writeCount >= 10) {
            writer.flush()
            writeCount = 0
        }
    }

    private fun rotateIfNeeded() {
        // The length is read from disk, so entries still in the writer's buffer are not counted
        // yet.
        if (logFile.length() > 5 * 1024 * 1024) {
            writer.flush()
            writer.close()
            val rotated = File(logFile.parent, "${logFile.name}.1")

            if (rotated.exists()) {
                rotated.delete()
            }

            logFile.renameTo(rotated)
            writer = openWriter()
            writeCount = 0
        }
    }

    /**
     * Call close to flush entries written since the last tenth-write flush.
     */
    fun close() {
        writer.flush()
        writer.close()
    }
}
