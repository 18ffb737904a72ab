package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLine
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * Holds lastEventId and reconnectDelayMs across events, so both reflect the latest values read
 * from the channel, not just the current block.
 */
class SseParser(private val channel: ByteReadChannel) {
    var lastEventId: String? = null
        private set

    var reconnectDelayMs: Long = 3000L
        private set

    fun parseEvents(): Flow<SseEvent> = flow {
        var currentEvent = "message"
        var currentData = StringBuilder()
        var currentId: String? = null
        var currentRetry: Long? = null
        var isFirstLine = true
        // Track whether any `data:` field has been seen for this event block.
        // Used to decide whether to emit an event (distinct from an empty data
        // string), so empty-data events can be dispatched.
        var hasData = false

        while (currentCoroutineContext().isActive) {
            val rawLine = channel.readLine() ?: break

            // Strips a trailing CR so CRLF-terminated lines match their LF forms, including the
            // blank line that ends a block.
            val line = rawLine.removeSuffix("\r")

            // Strip UTF-8 BOM from the very first line per spec.
            val processedLine = if (isFirstLine) {
                isFirstLine = false
                line.removePrefix("\uFEFF")
            } else {
                line
            }

            if (processedLine.isEmpty()) {
                // Blank line = end of event block. Emit if we have any data
                // accumulated (including an explicitly empty data field).
                if (hasData) {
                    // An event without its own id inherits the last seen one. An explicit empty id
                    // is non-null, so it replaces the stored id with "".
                    val lastId = currentId ?: lastEventId
                    if (lastId != null) lastEventId = lastId
                    emit(
                        SseEvent(
                            event = currentEvent,
                            data = currentData.toString(),
                            id = lastId,
                            retry = currentRetry
                        )
                    )
                }
                // Reset runs even when nothing was emitted, so event, id and retry from a block
                // without data are discarded.
                currentEvent = "message"
                currentData = StringBuilder()
                hasData = false
                currentId = null
                currentRetry = null
            } else if (processedLine.startsWith(":")) {
                // Comment line -- skip
            } else {
                val colonIdx = processedLine.indexOf(':')
                if (colonIdx < 0) {
                    // Field with no colon: treat the whole line as the field
                    // name with empty value; only bare "data" / "event" / "id"
                    // are handled.
                    val field = processedLine
                    when (field) {
                        "data" -> {
                            // Bare `data` line -> appends an empty string line
                            if (hasData) currentData.append('\n')
                            hasData = true
                        }
                        "event" -> {
                            // Log and leave currentEvent as-is.
                            Logger.d(
                                "SseParser",
                                "Bare 'event' line without value; preserving previous event type"
                            )
                        }
                        "id" -> currentId = ""
                    }
                    continue
                }
                // Splits at the first colon only, so "data:a:b" yields field "data" and value
                // "a:b".
                val field = processedLine.substring(0, colonIdx)
                // Per spec, strip a single leading space from the value.
                val value =
                    if (colonIdx + 1 < processedLine.length && processedLine[colonIdx + 1] == ' ') {
                        // Only one space is removed: "data:  x" gives " x".
                        processedLine.substring(colonIdx + 2)
                    } else {
                        processedLine.substring(colonIdx + 1)
                    }
                when (field) {
                    "event" -> currentEvent = value.ifEmpty { "message" }
                    "data" -> {
                        // Successive data lines are joined with newlines: "data: a", "data: b"
                        // gives "a\nb".
                        if (hasData) currentData.append('\n')
                        currentData.append(value)
                        hasData = true
                    }
                    "id" -> {
                        // Per spec, if the ID field value contains a NULL
                        // character, the value must be ignored.
                        if (!value.contains('\u0000')) {
                            currentId = value
                        }
                    }
                    "retry" -> {
                        // Values that don't parse as a Long are ignored.
                        val ms = value.toLongOrNull()
                        if (ms != null) {
                            // The delay is updated as soon as the field is read, even if the block
                            // never emits.
                            reconnectDelayMs = ms
                            currentRetry = ms
                        }
                    }
                }
            }
        }

        // If the stream ended without a trailing blank line, still flush any
        // pending event.
        if (hasData) {
            val lastId = currentId ?: lastEventId
            if (lastId != null) lastEventId = lastId
            emit(
                SseEvent(
                    event = currentEvent,
                    data = currentData.toString(),
                    id = lastId,
                    retry = currentRetry
                )
            )
        }
    }
}
