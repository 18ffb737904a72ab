/*
 * Keeps short-lived handoff records in memory, each with a random id and a URI. A record can be
 * claimed once and read by id. Every public call first drops records older than the TTL, so expiry
 * only happens when the registry is used. The injectable nowMs clock drives both creation times
 * and the cutoff.
 */
package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory handoff store. Entries expire after 15 minutes and are pruned lazily on each
 * mint, claim and peek. Changes go through atomic StateFlow updates.
 */
class HandoffRegistry(
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // The list is only ever replaced, never mutated, and update applies each change atomically to
    // the current value, so concurrent mints don't lose entries.
    private val _handoffs = MutableStateFlow<List<Handoff>>(emptyList())
    val handoffs: StateFlow<List<Handoff>> = _handoffs.asStateFlow()

    fun mint(fromClient: String, model: String, summary: String): HandoffMinted {
        pruneExpired()
        val id = Uuid.random().toString()
        val handoff = Handoff(
            id = id,
            fromClient = fromClient,
            model = model,
            summary = summary,
            createdAtMs = nowMs(),
            claimed = false,
        )
        _handoffs.update { it + handoff }
        // Only from_client and model are percent-encoded, since the id comes from Uuid.random and
        // is already URI-safe.
        val uri = "seldaro://session/$id?from=${encodeUriComponent(fromClient)}" +
                "&model=${encodeUriComponent(model)}" +
                "&summary_id=$id"
        return HandoffMinted(handoff, uri)
    }

    /** Returns the handoff if found (regardless of claimed status), or null. */
    fun claim(id: String): Handoff? {
        pruneExpired()
        val current = _handoffs.value.firstOrNull { it.id == id } ?: return null
        // Repeat claims return the stored record unchanged, so claim is idempotent and callers
        // always get claimed = true.
        if (current.claimed) return current
        // first claim flips the flag; subsequent claims return existing
        val updated = current.copy(claimed = true)
        _handoffs.update { list -> list.map { if (it.id == id) updated else it } }
        return updated
    }

    fun peek(id: String): Handoff? {
        pruneExpired()
        return _handoffs.value.firstOrNull { it.id == id }
    }

    private fun pruneExpired() {
        // Example: at nowMs 1,000,000 the cutoff is 100,000. A handoff created at 100,000 survives
        // and one created at 99,999 is dropped.
        val cutoff = nowMs() - TTL_MS
        _handoffs.update { list -> list.filter { it.createdAtMs >= cutoff } }
    }

    private companion object {
        /**
         * 900,000 milliseconds.
         */
        const val TTL_MS: Long = 15 * 60 * 1000  // 15 minutes
    }
}
