package com.seldaro.ai.training.process

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Tails a single append-only file line by line (LF or CRLF). If the file
 * shrinks (truncation/rotation), reading restarts from the top.
 *
 * A held back partial line arrives whole in a later poll; [TailLine.byteOffset]
 * always points at the first byte of its line. Lines longer than
 * [maxLineBytes] are truncated with [TailLine.truncated] set
 * ([TailLine.endOffset] still covers the full line).
 */
class FileTailer(
    val file: File,
    startOffset: Long = 0L,
    val maxLineBytes: Int = DEFAULT_MAX_LINE_BYTES,
) {
    init {
        require(startOffset >= 0) { "startOffset must be >= 0" }
        require(maxLineBytes > 0) { "maxLineBytes must be > 0" }
    }

    /** Byte offset of the next unread line. Every line before it was delivered. */
    var offset: Long = startOffset
        private set

    /** Count of truncate/rotation resets detected since construction. */
    var resets: Int = 0
        private set

    /**
     * Reads any newly appended complete lines — blocking; call from an IO
     * dispatcher. Emits at most [maxLines] lines; a partial tail line is held
     * back and completed on a later poll. A missing or empty file yields an
     * empty list without error.
     */
    fun poll(maxLines: Int = Int.MAX_VALUE): List<TailLine> {
        if (!file.isFile) return emptyList()
        val result = mutableListOf<TailLine>()
        try {
            RandomAccessFile(file, "r").use { raf ->
                var length = raf.length()
                // Comparing against the current length catches a file cut below the last delivered
                // offset; a file replaced by one at least as long goes unnoticed.
                if (length < offset) {
                    // File shrank under us — rotation/truncation; re-read from the top.
                    offset = 0
                    resets++
                }
                // Also covers an empty file after a reset: offset 0 equals length 0.
                if (length == offset) return emptyList()
                raf.seek(offset)

                val chunk = ByteArray(CHUNK_BYTES)
                // Starts small and grows as needed; it never holds more than maxLineBytes content
                // bytes.
                val head = ByteArrayOutputStream(minOf(maxLineBytes, INITIAL_LINE_BUFFER))
                var segmentOffset = offset // file offset where the current line began
                var totalBytes = 0L // content bytes of the current line (excl. newline)
                var lastContent: Byte = 0 // most recent content byte, for CRLF detection
                var bufferEnd = offset

                // Length was read once, so bytes appended during this poll wait for the next one.
                while (bufferEnd < length && result.size < maxLines) {
                    val read = raf.read(chunk, 0, minOf(chunk.size.toLong(), length - bufferEnd).toInt())
                    if (read <= 0) break
                    var index = 0
                    while (index < read && result.size < maxLines) {
                        val nl = indexOf(chunk, NEWLINE, index, read)
                        val contentEnd = if (nl >= 0) nl else read
                        val contentLength = contentEnd - index
                        // Past maxLineBytes only the count grows, so a 1 MB line keeps 64 KiB of
                        // text but endOffset still skips the whole line.
                        val keep = maxLineBytes - head.size()
                        if (keep > 0) head.write(chunk, index, minOf(keep, contentLength))
                        // Kept across chunks, so a CR ending one chunk still marks CRLF when the
                        // LF opens the next chunk.
                        if (contentLength > 0) lastContent = chunk[contentEnd - 1]
                        totalBytes += contentLength
                        bufferEnd += contentLength
                        // Offset is not advanced here. A file ending in "ab" is read again from
                        // the start of "ab" on the next poll.
                        if (nl < 0) break // line continues into the next buffer
                        bufferEnd++ // consume the newline
                        result.add(finishLine(head, segmentOffset, bufferEnd, totalBytes, lastContent == CARRIAGE_RETURN))
                        // Offset moves only after a whole line. Stopping at maxLines or a partial
                        // tail leaves it at the next unread line.
                        offset = bufferEnd
                        head.reset()
                        totalBytes = 0
                        lastContent = 0
                        segmentOffset = bufferEnd
                        index = nl + 1
                    }
                }
            }
        } catch (error: IOException) {
            // Lines already collected are returned and offset has advanced past them, so none are
            // lost or repeated.
            if (!file.exists()) return result // deleted mid-poll, like a missing file
            throw error
        }
        return result
    }

    /**
     * Cold flow that polls every [intervalMillis] until cancelled. Lines are
     * emitted in order; fatal file errors surface as flow errors.
     */
    fun follow(intervalMillis: Long = DEFAULT_POLL_MILLIS): Flow<TailLine> = flow {
        while (true) {
            val lines = poll()
            lines.forEach { emit(it) }
            // Sleeps only when a poll was empty, so a backlog drains without waiting between
            // polls.
            if (lines.isEmpty()) delay(intervalMillis)
        }
    }

    private fun finishLine(
        head: ByteArrayOutputStream,
        startOffset: Long,
        nextOffset: Long,
        totalBytes: Long,
        crlf: Boolean,
    ): TailLine {
        // The CR was counted as content. For "ab\r\n", totalBytes is 3, contentBytes is 2 and
        // endOffset is start + 4.
        val contentBytes = if (crlf) totalBytes - 1 else totalBytes
        // With maxLineBytes 4, "abcd\r\n" is not truncated: the CR fell outside the head and is
        // not counted.
        val truncated = contentBytes > maxLineBytes
        val bytes = head.toByteArray()
        // Drops a trailing CR that was kept in the head buffer.
        val exact = if (bytes.size > contentBytes) bytes.copyOf(contentBytes.toInt()) else bytes
        return TailLine(
            text = decode(exact),
            startOffset = startOffset,
            endOffset = nextOffset,
            truncated = truncated,
        )
    }

    companion object {
        const val DEFAULT_MAX_LINE_BYTES = 64 * 1024
        const val DEFAULT_POLL_MILLIS = 250L
        private const val CHUNK_BYTES = 64 * 1024
        private const val INITIAL_LINE_BUFFER = 4096
        private const val NEWLINE: Byte = '\n'.code.toByte()
        private const val CARRIAGE_RETURN: Byte = '\r'.code.toByte()

        private fun indexOf(bytes: ByteArray, value: Byte, start: Int, end: Int): Int {
            for (i in start until end) {
                if (bytes[i] == value) return i
            }
            return -1
        }

        private fun decode(bytes: ByteArray): String {
            // A fresh decoder per call because decoders keep state. A multibyte character split by
            // truncation decodes as a replacement character instead of failing.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
            return try {
                decoder.decode(ByteBuffer.wrap(bytes)).toString()
            } catch (error: CharacterCodingException) {
                String(bytes, Charsets.UTF_8)
            }
        }
    }
}
