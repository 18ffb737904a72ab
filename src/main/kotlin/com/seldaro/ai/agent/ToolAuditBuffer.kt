package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The bounded in-memory buffer of audit events, newest first. When full, the
 * oldest event is dropped and counted in [dropped].
 */
class ToolAuditBuffer(private val capacity: Int = DEFAULT_CAPACITY) : ToolAuditSink {
    private val _events = MutableStateFlow<List<ToolAuditEvent>>(emptyList())
    val events: StateFlow<List<ToolAuditEvent>> get() = _events.asStateFlow()

    /** Number of events trimmed on overflow: an absent event must mean
     *  nothing happened, never that it was silently trimmed. */
    var dropped: Long = 0
        private set

    override suspend fun record(event: ToolAuditEvent) {
        synchronized(this) {
            val current = _events.value
            // At capacity the new event goes in front and take(capacity - 1) drops the oldest. With
            // 500 stored, the list stays at 500 and dropped rises by one.
            if (current.size >= capacity) {
                dropped++
                _events.value = listOf(event) + current.take(capacity - 1)
            } else {
                _events.value = listOf(event) + current
            }
        }
    }

    /** Empty the buffer; returns what was in it, oldest first. */
    fun drain(): List<ToolAuditEvent> = synchronized(this) {
        val taken = _events.value
        _events.value = emptyList()
        // Events are stored newest first, so reversing gives oldest first.
        taken.asReversed()
    }

    private companion object {
        const val DEFAULT_CAPACITY = 500
    }
}
