package com.seldaro.ai.training.controller

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * Controller-owned append-only event log for one job.
 *
 * Every event is appended through a single [FileChannel]; events whose type is in
 * [DURABLE_TYPES] are forced to disk, progress/metrics are best-effort. The monotonic
 * `seq` is allocated from the in-memory counter, which [readLastSeq] initialises once
 * at construction with a bounded tail scan; appends through this writer then keep the
 * counter live without re-reading the file.
 *
 * A torn tail (crash mid-line) is repaired by newline-separating the next record from
 * the partial one. The half-line stays unparseable, but the next record starts on a
 * fresh line.
 */
class JobLogWriter(
    val file: File,
) {
    /**
     * The counter is read from disk only here; another writer appending to the same file is not
     * seen and seqs can repeat.
     */
    private val _lastSeq = MutableStateFlow(readLastSeq(file))

    /** The seq the next [append] will allocate minus one. */
    public val lastSeq: StateFlow<Long> = _lastSeq.asStateFlow()

    private var channel: FileChannel? = null

    /**
     * Append one event, assigning it the next `seq`. [build] receives the assigned seq so
     * the event can carry it. Returns the line as written.
     */
    @Synchronized
    public fun append(build: (seq: Long) -> JsonObject): JsonObject {
        // The counter advances only after the write succeeds, so if build or the write throws, the
        // next append reuses this seq.
        val seq = _lastSeq.value + 1
        val element = build(seq)
        val type = (element["type"] as? JsonPrimitive)?.content
        // Compact JSON escapes newlines inside strings, so each event stays on one line.
        val bytes = (element.toString() + "\n").toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.wrap(bytes)
        val ch = open()
        // A single write may consume only part of the buffer.
        while (buf.hasRemaining()) ch.write(buf)
        if (type in DURABLE_TYPES) {
            // force(false) flushes the file content, not its metadata.
            ch.force(false)
        }
        _lastSeq.value = seq
        return element
    }

    @Synchronized
    public fun close() {
        // Close errors are ignored; clearing the field makes the next append reopen and recheck
        // the torn tail.
        runCatching { channel?.close() }
        channel = null
    }

    /** Returns the open append channel, opening it when needed and emitting a
     *  separator first if the file's torn tail needs one. */
    private fun open(): FileChannel {
        channel?.takeIf { it.isOpen }?.let { return it }
        file.absoluteFile.parentFile?.mkdirs()
        // Torn tail: a crash mid-write left a half-line. Write a separator so the next
        // record starts on a fresh line and stays parseable.
        val torn = file.isFile && file.length() > 0 && lastByte(file) != '\n'.code.toByte()
        val ch = FileChannel.open(
            file.toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND,
        )
        if (torn) ch.write(ByteBuffer.wrap(byteArrayOf('\n'.code.toByte())))
        channel = ch
        return ch
    }

    /**
     * Callers must ensure the file is non-empty, or the seek goes to -1.
     */
    private fun lastByte(file: File): Byte =
        java.io.RandomAccessFile(file, "r").use { raf ->
            raf.seek(raf.length() - 1)
            raf.readByte()
        }

    public companion object {
        /** Event `type`s that are forced to disk right after being appended. */
        private val DURABLE_TYPES: Set<String> =
            setOf("queued", "state", "end", "reopened", "interrupted", "registered", "phase", "checkpoint", "artifact", "verify", "error", "done")

        /** Read only the tail as bytes so startup doesn't decode the whole history. */
        private const val TAIL_BYTES = 64L * 1024

        /** Highest `seq` already in the file, so a fresh writer continues the sequence. */
        public fun readLastSeq(file: File): Long {
            if (!file.isFile || file.length() == 0L) return 0
            val len = file.length()
            // For a 200 KiB file, start is 136 KiB and the window is the last 64 KiB.
            val start = (len - TAIL_BYTES).coerceAtLeast(0)
            val fromTail = java.io.RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                val window = ByteArray((len - start).toInt())
                raf.readFully(window)
                val lines = String(window, Charsets.UTF_8).split('\n')
                // Unless the window starts at byte 0, its first line is probably cut mid-record,
                // so it is dropped.
                val complete = if (start == 0L) lines else lines.drop(1)
                // This takes the last parseable seq in the tail, not the largest, which assumes
                // seqs increase in file order.
                complete.asReversed().firstNotNullOfOrNull { seqOf(it) }
            }
            if (fromTail != null) return fromTail
            // The window already covered the whole file, so a full scan would find nothing more.
            if (start == 0L) return 0L
            // No seq in the tail: scan the whole file for the highest one.
            var max = 0L
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { l ->
                    seqOf(l)?.let { if (it > max) max = it }
                }
            }
            return max
        }

        private fun seqOf(line: String): Long? {
            val t = line.trim()
            // Blank separator lines and torn half-lines not starting with "{" are skipped without
            // parsing.
            if (t.isEmpty() || !t.startsWith("{")) return null
            // A torn half-line that starts with "{" fails to parse, and a non-numeric seq gives
            // null; both count as no seq.
            return runCatching {
                (ControllerFiles.JSON.parseToJsonElement(t) as? JsonObject)?.get("seq")
                    ?.let { it as? JsonPrimitive }?.longOrNull
            }.getOrNull()
        }
    }
}
