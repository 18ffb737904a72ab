/*
 * Keeps the latest lines of two output streams in bounded buffers, dropping the oldest when full,
 * and condenses them into a short summary weighted toward stderr.
 */
package com.seldaro.ai.engine

class LaunchOutput(private val capacity: Int) {
    private val stdout = ArrayDeque<String>(capacity)
    private val stderr = ArrayDeque<String>(capacity)

    fun add(streamName: String, line: String) {
        // Any stream name other than exactly "stderr" goes to stdout.
        val sink = if (streamName == STDERR) stderr else stdout
        synchronized(this) {
            if (sink.size >= capacity) sink.removeFirst()
            sink.addLast(line)
        }
    }

    fun summaryLines(max: Int, maxChars: Int): List<String> {
        val (out, err) = synchronized(this) {
            meaningful(stdout) to meaningful(stderr)
        }
        // stderr is primary; stdout fills in whatever headroom a stderr shortage left.
        val keepErr = minOf(err.size, if (out.isEmpty()) max else (max - 1).coerceAtLeast(1))
        val keepOut = minOf(out.size, max - keepErr)
        // Truncated lines end up maxChars+1 characters long because of the appended ellipsis.
        return (out.takeLast(keepOut) + err.takeLast(keepErr)).map { line ->
            if (line.length > maxChars) line.take(maxChars) + "…" else line
        }
    }

    private companion object {
        const val STDERR = "stderr"

        // Box-drawing glyphs carry no information and are trimmed from line ends.
        val BOX_DRAWING = '\u2500'..'\u257F'
        fun meaningful(lines: Collection<String>): List<String> = lines
            .map { it.trim { c -> c.isWhitespace() || c in BOX_DRAWING } }
            .filter { it.any { c -> c.isLetterOrDigit() } }
    }
}
