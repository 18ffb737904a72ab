package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.gguf.ByteSource
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/** A [ByteSource] over a file. Holds a shared [RandomAccessFile]; [read] does a blocking
 *  `seek` + `read` per call. Positional reads over a single descriptor are NOT thread-safe. */
internal class FileByteSource(file: File) : ByteSource, Closeable {
    private val raf = RandomAccessFile(file, "r")
    override val size: Long = raf.length()
    override fun read(position: Long, dest: ByteArray, offset: Int, length: Int): Int {
        // Zero length returns 0 even for an out-of-range position.
        if (length == 0) return 0
        // Outside [0, size) reads as end of data; size is fixed at open.
        if (position < 0 || position >= size) return -1
        raf.seek(position)
        return raf.read(dest, offset, length)
    }
    override fun close() = raf.close()
}
