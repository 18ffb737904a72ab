package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory [PushClient]. Records every send() to the [events] flow and
 * never opens a socket.
 */
class LoopbackPushClient(
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : PushClient {

    // Each send replaces the whole list, so a list already read never changes afterward.
    private val _events = MutableStateFlow<List<PushEvent>>(emptyList())
    val events: StateFlow<List<PushEvent>> = _events.asStateFlow()

    override fun send(client: String, payload: String): Result<Unit> {
        // update retries on contention, so concurrent sends never drop an event.
        _events.update { it + PushEvent(client, payload, nowMs()) }
        return Result.success(Unit)
    }

    /** Snapshot of every recorded push. */
    fun snapshot(): List<PushEvent> = _events.value
}
