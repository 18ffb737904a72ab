/*
 * Keeps task handles in memory inside a MutableStateFlow. enqueue appends a NEW handle stamped
 * with a random UUID and the injected clock's time. complete and fail both go through one shared
 * transition that rewrites the matching handle's status and result. Observers read the published
 * list through tasks or list().
 */
package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process registry of tasks. Tasks are enqueued, then completed or failed
 * by id; the exposed [StateFlow] lets observers follow the current task state.
 */
class TaskRegistry(
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val _tasks = MutableStateFlow<List<TaskHandle>>(emptyList())
    val tasks: StateFlow<List<TaskHandle>> = _tasks.asStateFlow()

    fun enqueue(kind: String): TaskHandle {
        val handle = TaskHandle(
            id = Uuid.random().toString(),
            kind = kind,
            status = TaskStatus.NEW,
            createdAtMs = nowMs(),
        )
        _tasks.update { it + handle }
        return handle
    }

    fun complete(id: String, result: String) = transition(id) {
        it.copy(status = TaskStatus.DONE, result = result)
    }

    fun fail(id: String, reason: String) = transition(id) {
        it.copy(status = TaskStatus.FAILED, result = reason)
    }

    fun list(): List<TaskHandle> = _tasks.value

    private fun transition(id: String, mutate: (TaskHandle) -> TaskHandle) {
        // An unknown id matches nothing, so the same contents are republished. If another writer
        // changes the list at the same moment, update retries this map.
        _tasks.update { tasks -> tasks.map { if (it.id == id) mutate(it) else it } }
    }
}
