package com.seldaro.ai.ai

/**
 * A single Server-Sent Event.
 *
 * Protocol: each event is a block of lines ending with an empty line.
 * Lines starting with "event:" set the event type, "data:" provides content,
 * "id:" sets the last-event-id, "retry:" sets reconnection interval.
 */
data class SseEvent(val event: String = "message", val data: String = "", val id: String? = null, val retry: Long? = null)
