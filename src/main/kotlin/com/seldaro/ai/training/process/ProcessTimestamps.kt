/*
 * Converts instants to and from text: format writes fixed-width UTC text that parse reads back,
 * and parse returns null for null, blank or malformed input instead of throwing.
 */
package com.seldaro.ai.training.process

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** UTC timestamps with millisecond precision and a "Z" suffix. */
object ProcessTimestamps {
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    fun format(instant: Instant): String = FORMAT.format(instant)

    fun parse(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return try {
            // Instant.parse reads ISO-8601 UTC text, so output of format round-trips, though
            // truncated to milliseconds.
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
