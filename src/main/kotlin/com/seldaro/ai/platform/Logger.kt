package com.seldaro.ai.platform

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/** One log record, as handed to every [LogSink]. */
data class LogEntry(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val timestamp: Long,
) {
    /** One line: time, level, tag and message, then the throwable's stack trace if any. */
    fun formatted(): String = buildString {
        append(Instant.ofEpochMilli(timestamp)).append(' ').append(level.name.first())
        append('/').append(tag).append(": ").append(message)
        throwable?.let { append('\n').append(it.stackTraceToString().trimEnd()) }
    }
}

fun interface LogSink {
    fun write(entry: LogEntry)
}

/**
 * App-wide logger. Entries go to standard error (never standard out, which the CLI and the
 * stdio MCP server own) and to every sink added with [addSink].
 */
object Logger {
    private val sinks = CopyOnWriteArrayList<LogSink>()

    fun addSink(sink: LogSink) {
        sinks.add(sink)
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.INFO, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.WARN, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, tag, message, throwable)

    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        val entry = LogEntry(level, tag, message, throwable, System.currentTimeMillis())
        if (level != LogLevel.DEBUG) System.err.println(entry.formatted())
        for (sink in sinks) {
            // A failing sink must not break the caller or the other sinks.
            runCatching { sink.write(entry) }
        }
    }
}
