package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.platform.redact
import java.io.File

/**
 * A bounded tail of the current attempt's stderr, redacted of tokens.
 *
 * Reads the attempt log on disk, not the runner's memory. When no attempt on disk
 * has a stderr log, it falls back to the event log's `log`/`error`/`warning` lines.
 */
class JobLogReader(
    private val layout: TrainingLayout,
    private val reader: EventReader,
) {
    /** @param tail lines to return, coerced into 1..[MAX_TAIL]. Lines keep file order. */
    fun logs(jobId: String, tail: Int): String {
        // Out-of-range requests are clamped rather than rejected, so 0 or a negative tail still
        // returns one line and 10000 returns 5000.
        val n = tail.coerceIn(1, MAX_TAIL)
        val run = layout.run(jobId)
        // Attempts with no stderr file are skipped, so an attempt that never wrote stderr still
        // shows the previous attempt's log.
        val attempt = run.attemptsOnDisk().lastOrNull { run.stderrLog(it).isFile }

        val lines: List<String> =
            if (attempt != null) {
                // Most-recent attempt that actually wrote a stderr log.
                tailLines(run.stderrLog(attempt), n)
            } else {
                // No stderr on disk: rebuild lines from the job's events.
                ownerLines(jobId).takeLast(n)
            }
        // Redaction runs per line after the tail is cut, so only returned lines are scanned.
        return lines.joinToString("\n") { redactLine(it) }
    }

    /**
     * The last [max] lines of a file, reading backwards so a large stderr doesn't
     * get pulled into memory just to show 5000 lines.
     */
    fun tailLines(file: File, max: Int): List<String> {
        if (!file.isFile || max <= 0) return emptyList()
        java.io.RandomAccessFile(file, "r").use { raf ->
            var pos = raf.length()
            val chunk = ArrayDeque<ByteArray>()
            var bytes = 0
            var newlines = 0
            // Walk backwards until we have max+1 newlines (one extra, so the leading
            // partial line falls outside takeLast), the whole file, or MAX_BYTES.
            while (pos > 0 && newlines <= max && bytes < MAX_BYTES) {
                val want = minOf(CHUNK, pos).toInt()
                pos -= want
                val buf = ByteArray(want)
                raf.seek(pos)
                raf.readFully(buf)
                chunk.addFirst(buf)
                bytes += want
                newlines += buf.count { it == '\n'.code.toByte() }
            }
            val all = chunk.fold(ByteArray(0)) { acc, b -> acc + b }
            // The oldest chunk may start mid-character; that decodes to a replacement character in
            // the first line, which takeLast drops once more than max newlines were read.
            val text = String(all, Charsets.UTF_8)
            val split = text.split('\n')
            // A trailing newline leaves an empty last element; dropping it keeps the final real
            // line inside the tail.
            val complete = split.dropLastWhile { it.isEmpty() }
            return complete.takeLast(max)
        }
    }

    private fun ownerLines(jobId: String): List<String> =
        reader.all(jobId).mapNotNull { e ->
            when (e.str("type")) {
                "log" -> "${e.str("ts") ?: ""} ${e.str("level") ?: "info"}: ${e.str("message") ?: ""}"
                "error" -> "${e.str("ts") ?: ""} error ${e.str("code") ?: ""}: ${e.str("message") ?: ""}"
                "warning" -> "${e.str("ts") ?: ""} warning ${e.str("code") ?: ""}: ${e.str("message") ?: ""}"
                else -> null
            }?.trim()
        }

    companion object {
        const val MAX_TAIL = 5_000
        private const val CHUNK = 64L * 1024
        private const val MAX_BYTES = 16 * 1024 * 1024

        /**
         * Only "hf_" followed by at least 20 letters or digits is masked, so shorter matches pass
         * through unchanged.
         */
        val HF_TOKEN = Regex("""hf_[A-Za-z0-9]{20,}""")

        /** Masks HuggingFace tokens, then applies the platform redactor. */
        fun redactLine(line: String): String = redact(HF_TOKEN.replace(line, "hf_…REDACTED"))
    }
}
