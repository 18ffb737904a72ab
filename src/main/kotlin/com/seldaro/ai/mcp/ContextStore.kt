/*
 * Keeps context entries, named knowledge entities and the relations between them in memory, and
 * every public method that reads or changes them does so while holding one shared lock. Entries
 * are added by storeEntry, which evicts the least recently updated entries when the store is full.
 * They are found by text or tag search, edited in place by id, and retired by archiveSession,
 * which marks the current session's entries archived and starts a fresh session id. Entities are
 * keyed by name and gain observations only when a trimmed, case-insensitive comparison finds no
 * match; relations link entity names and drive a breadth-first neighbour search. The whole state
 * can be written to or replaced from a JSON file, merged in from another store, or rendered as a
 * plain summary or Markdown.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformLock
import com.seldaro.ai.platform.readTextFile
import com.seldaro.ai.platform.secureRandomBytes
import com.seldaro.ai.platform.writeTextFile
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * Thread-safe in-memory context store.
 * Persists context across sessions (single MCP server lifetime).
 */
class ContextStore(private val MAX_ENTRIES: Int = DEFAULT_MAX_ENTRIES) {

    /**
     * The limit counts entries of every status, so archived entries also take up room until they
     * are evicted.
     */
    companion object {
        // Maximum number of context entries kept in memory.
        // When reached, the oldest 10% is evicted on the next store call.
        const val DEFAULT_MAX_ENTRIES = 10_000
    }

    // ── In-memory storage ─────────────────────────────────────────────────
    private val entries = mutableListOf<ContextEntry>()
    /**
     * Keyed by entity name, not id, so a second entity with the same name merges into the first
     * instead of sitting beside it.
     */
    private val entities = mutableMapOf<String, KnowledgeEntity>()
    /**
     * Relations store entity names as plain strings and are never checked against the entities
     * map, so they may name entities that do not exist.
     */
    private val relations = mutableListOf<KnowledgeRelation>()
    /**
     * Entries are tagged with this value when stored; archiveSession replaces it and loadFromFile
     * overwrites it with the saved one.
     */
    private var sessionId = generateId()
    private val lock = PlatformLock()

    /**
     * Used by both saveToFile and loadFromFile, so both sides of the file format share the same
     * settings.
     */
    private val jsonCodec = Json { prettyPrint = true; encodeDefaults = true }

    // ── Context entry CRUD ────────────────────────────────────────────────

    fun storeEntry(
        scope: String,
        category: String,
        content: String,
        tags: List<String> = emptyList()
    ): ContextEntry {
        lock.acquire()
        try {
            // Enforce maximum entry count — evict the oldest 10% when the limit is reached.
            if (entries.size >= MAX_ENTRIES) {
                // Integer division: a limit of 10_000 evicts 1_000 entries, while a limit of 5
                // gives 0, which is raised to 1 so that at least one slot is freed.
                val evictCount = (MAX_ENTRIES / 10).coerceAtLeast(1)
                // Sorts a copy by updatedAt ascending, takes the ids of the oldest, and then
                // removes them from the live list; ties keep list order because the sort is
                // stable.
                entries.sortedBy { it.updatedAt }
                    .take(evictCount)
                    .map { it.id }
                    .toSet()
                    .let { idsToRemove -> entries.removeAll { it.id in idsToRemove } }
            }

            // The same timestamp is used for createdAt and updatedAt, so a new entry sorts as
            // freshly updated for eviction.
            val now = Clock.System.now().toEpochMilliseconds()
            val entry = ContextEntry(
                id = generateId(),
                sessionId = sessionId,
                scope = scope,
                category = category,
                content = content,
                tags = tags,
                createdAt = now,
                updatedAt = now
            )
            entries.add(entry)
            return entry
        } finally {
            lock.release()
        }
    }

    // Convenience wrapper around storeEntry.
    fun storeContext(
        scope: String,
        category: String,
        content: String,
        tags: List<String> = emptyList()
    ): ContextEntry = storeEntry(scope, category, content, tags)

    /**
     * Only ACTIVE entries match, and the query is a case-insensitive substring test against the
     * content or any tag; results are ordered by accessCount, highest first.
     */
    fun searchContext(
        query: String,
        scope: String? = null,
        category: String? = null,
        limit: Int = 10
    ): List<ContextEntry> {
        lock.acquire()
        try {
            return entries
                .filter { it.status == "ACTIVE" }
                .filter { scope == null || it.scope == scope }
                .filter { category == null || it.category == category }
                .filter { entry ->
                    entry.content.contains(query, ignoreCase = true) ||
                            entry.tags.any { tag -> tag.contains(query, ignoreCase = true) }
                }
                .sortedByDescending { it.accessCount }
                .take(limit)
                .also { results ->
                    results.forEach { entry ->
                        val idx = entries.indexOfFirst { it.id == entry.id }
                        // Replaces the stored entry with a copy whose count is one higher, so
                        // entries that were returned rank higher in later searches; the returned
                        // list still holds the copies from before the increment.
                        if (idx >= 0) entries[idx] = entry.copy(accessCount = entry.accessCount + 1)
                    }
                }
        } finally {
            lock.release()
        }
    }

    fun searchByTags(tags: List<String>, limit: Int = 20): List<ContextEntry> {
        lock.acquire()
        try {
            // Requested tags are trimmed and lower-cased, and stored tags are trimmed and compared
            // ignoring case, so " Kotlin" matches "kotlin".
            val normalizedTags = tags.map { it.trim().lowercase() }
            return entries
                .filter { it.status == "ACTIVE" }
                .mapNotNull { entry ->
                    val matchCount = entry.tags.count { tag ->
                        normalizedTags.any { tag.trim().equals(it, ignoreCase = true) }
                    }
                    // Scores by how many of the entry's tags match: an entry tagged a, b and c
                    // that is searched with b and c scores 2 and sorts before an entry scoring 1,
                    // with accessCount breaking ties.
                    if (matchCount > 0) entry to matchCount else null
                }
                .sortedWith(compareByDescending<Pair<ContextEntry, Int>> { it.second }
                    .thenByDescending { it.first.accessCount })
                .take(limit)
                .map { it.first }
        } finally {
            lock.release()
        }
    }

    /**
     * A null argument keeps the current value, so passing only a status changes the status while
     * keeping the content; updatedAt is always refreshed, which protects the entry from eviction
     * for longer.
     */
    fun updateContext(id: String, content: String? = null, status: String? = null): ContextEntry? {
        lock.acquire()
        try {
            val idx = entries.indexOfFirst { it.id == id }
            if (idx < 0) return null
            val now = Clock.System.now().toEpochMilliseconds()
            val updated = entries[idx].copy(
                content = content ?: entries[idx].content,
                status = status ?: entries[idx].status,
                updatedAt = now
            )
            entries[idx] = updated
            return updated
        } finally {
            lock.release()
        }
    }

    /**
     * Returns only ACTIVE entries of the current session id, oldest first; entries that were
     * loaded or merged under another session id are left out.
     */
    fun getSessionContext(): List<ContextEntry> {
        lock.acquire()
        try {
            return entries
                .filter { it.sessionId == sessionId && it.status == "ACTIVE" }
                .sortedBy { it.createdAt }
        } finally {
            lock.release()
        }
    }

    // ── Knowledge graph CRUD ────────────────────────────────────────────────

    fun createEntity(name: String, type: String, observations: List<String>): KnowledgeEntity {
        lock.acquire()
        try {
            val now = Clock.System.now().toEpochMilliseconds()
            // When the name already exists, the type argument is ignored and only new observations
            // are appended, and updatedAt is refreshed even if nothing new is added.
            val entity = entities[name]?.let { existing ->
                // Merge observations, dedup
                val newObs = observations.filter { obs -> existing.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) } }
                existing.copy(observations = existing.observations + newObs, updatedAt = now)
            } ?: KnowledgeEntity(
                id = generateId(),
                name = name,
                type = type,
                observations = observations,
                createdAt = now,
                updatedAt = now
            )
            entities[name] = entity
            return entity
        } finally {
            lock.release()
        }
    }

    fun addObservation(entityName: String, observation: String): KnowledgeEntity? {
        lock.acquire()
        try {
            // Unknown names return null and are not created here; createEntity is the only method
            // that adds an entity.
            val entity = entities[entityName] ?: return null
            // Duplicate observation: return the entity unchanged
            if (entity.observations.any { it.trim().equals(observation.trim(), ignoreCase = true) }) {
                return entity
            }
            val updated = entity.copy(
                observations = entity.observations + observation,
                updatedAt = Clock.System.now().toEpochMilliseconds()
            )
            entities[entityName] = updated
            return updated
        } finally {
            lock.release()
        }
    }

    fun updateEntity(entityName: String, observations: List<String>): KnowledgeEntity? {
        lock.acquire()
        try {
            // Merges observations (dedup, same rule as createEntity); null when the entity is unknown.
            val existing = entities[entityName] ?: return null
            val newObs = observations.filter { obs ->
                existing.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) }
            }
            // Unlike createEntity, an update that adds nothing leaves updatedAt untouched.
            if (newObs.isEmpty()) return existing  // nothing merged
            val merged = existing.copy(
                observations = existing.observations + newObs,
                updatedAt = Clock.System.now().toEpochMilliseconds()
            )
            entities[entityName] = merged
            return merged
        } finally {
            lock.release()
        }
    }

    /**
     * Each call appends a new relation with a fresh id, so calling it twice with the same
     * endpoints and type stores two relations.
     */
    fun relateEntities(from: String, to: String, relation: String): KnowledgeRelation {
        lock.acquire()
        try {
            val rel = KnowledgeRelation(
                id = generateId(),
                fromEntity = from,
                toEntity = to,
                relationType = relation,
                createdAt = Clock.System.now().toEpochMilliseconds()
            )
            relations.add(rel)
            return rel
        } finally {
            lock.release()
        }
    }

    fun searchEntities(query: String, limit: Int = 10): List<KnowledgeEntity> {
        lock.acquire()
        try {
            // The map keeps insertion order, so with more matches than the limit the
            // earliest-created entities are returned; re-putting an existing name does not move
            // it.
            return entities.values
                .filter { e ->
                    e.name.contains(query, ignoreCase = true) ||
                            e.type.contains(query, ignoreCase = true) ||
                            e.observations.any { it.contains(query, ignoreCase = true) }
                }
                .take(limit)
        } finally {
            lock.release()
        }
    }

    fun getEntityWithRelations(name: String): Pair<KnowledgeEntity?, List<KnowledgeRelation>> {
        lock.acquire()
        try {
            val entity = entities[name]
            // Relations are returned even when no entity has this name, in which case the first
            // element of the pair is null.
            val rels = relations.filter { it.fromEntity == name || it.toEntity == name }
            return entity to rels
        } finally {
            lock.release()
        }
    }

    // ── Summarization ─────────────────────────────────────────────────────

    fun getSessionSummary(): String {
        lock.acquire()
        try {
        // The entity and relation counts cover the whole store, while the entry listing covers
        // only the current session's active entries.
        val sessionEntries = getSessionContext()
        if (sessionEntries.isEmpty()) return "No context stored in this session."

        val byCategory = sessionEntries.groupBy { it.category }
        return buildString {
            appendLine("Session: ${sessionEntries.size} context entries, ${entities.size} entities, ${relations.size} relations")
            byCategory.forEach { (cat, items) ->
                appendLine("\n## $cat (${items.size})")
                items.forEach { item ->
                    appendLine("- [${item.id.take(8)}] ${item.content.take(120)}")
                }
            }
            if (entities.isNotEmpty()) {
                appendLine("\n## Knowledge Graph (${entities.size} entities)")
                // Lists at most 20 entities, in insertion order.
                entities.values.take(20).forEach { e ->
                    appendLine("- ${e.name} (${e.type}): ${e.observations.size} observations")
                }
            }
        }
        } finally {
            lock.release()
        }
    }

    /**
     * Returns the number of entries that were ACTIVE in the ending session, counted before any
     * removal, so SESSION-scoped entries that are then deleted are still included in the count.
     */
    fun archiveSession(summary: String): Int {
        lock.acquire()
        val count = try {
            val oldSessionId = sessionId
            // Counted before the status change below, because afterwards none of these entries
            // would be ACTIVE.
            val activeCount = entries.count { it.sessionId == oldSessionId && it.status == "ACTIVE" }
            val now = Clock.System.now().toEpochMilliseconds()
            entries.forEachIndexed { i, entry ->
                if (entry.sessionId == oldSessionId && entry.status == "ACTIVE") {
                    entries[i] = entry.copy(status = "ARCHIVED", updatedAt = now)
                }
            }
            // Auto-purge SESSION-scoped entries now that the session is archived
            entries.removeAll { it.sessionId == oldSessionId && it.scope == "SESSION" }
            // New session id set after the purge, so the summary entry stored below belongs to the
            // new session.
            sessionId = generateId()
            activeCount
        } finally {
            // The lock is released before the summary is stored because storeEntry acquires it
            // itself; that call can evict entries if the store is full.
            lock.release()
        }
        // Store summary as a GLOBAL entry
        storeEntry("GLOBAL", "NOTE", "Session archived: $summary")
        return count
    }

    // ── Persistence ───────────────────────────────────────────────────────

    fun saveToFile(path: String) {
        try {
            lock.acquire()
            // Only the copies of the collections are taken under the lock; the JSON encoding and
            // the file write happen after it is released, so other callers are not held up by the
            // disk.
            val snapshot = try {
                ContextStoreSnapshot(
                    entries = entries.toList(),
                    entities = entities.values.toList(),
                    relations = relations.toList(),
                    sessionId = sessionId,
                    savedAt = Clock.System.now().toEpochMilliseconds()
                )
            } finally {
                lock.release()
            }
            writeTextFile(path, jsonCodec.encodeToString(ContextStoreSnapshot.serializer(), snapshot))
        } catch (e: Exception) {
            // Both encoding and write failures are logged rather than thrown, so a failed save
            // leaves the caller unaware apart from the log.
            Logger.w("ContextStore", "saveToFile failed: ${e.message}", e)
        }
    }

    fun loadFromFile(path: String) {
        try {
            // A null read returns without touching the store.
            val text = readTextFile(path) ?: return
            // Decoding happens before the lock is taken, so a malformed file throws here and
            // leaves the current state untouched.
            val snap = jsonCodec.decodeFromString(ContextStoreSnapshot.serializer(), text)
            lock.acquire()
            try {
                entries.clear(); entries.addAll(snap.entries)
                // Entities are rebuilt keyed by name; if the snapshot holds two entities with the
                // same name, the later one wins.
                entities.clear(); snap.entities.forEach { entities[it.name] = it }
                relations.clear(); relations.addAll(snap.relations)
                // The saved session id is restored, so getSessionContext after loading returns the
                // entries of the saved session.
                sessionId = snap.sessionId
            } finally {
                lock.release()
            }
        } catch (e: Exception) {
            Logger.w("ContextStore", "loadFromFile failed: ${e.message}", e)
        }
    }

    // ── Graph traversal ──────────────────────────────────────────────────────

    /**
     * BFS over relations in both directions, expanding at most [maxHops] hops from [entityId].
     */
    fun getRelatedEntities(entityId: String, maxHops: Int = 2): List<KnowledgeEntity> {
        lock.acquire()
        try {
        // Build bidirectional adjacency once: each relation A→B also registers B→A
        val adjacency = mutableMapOf<String, MutableSet<String>>()
        // Adjacency is keyed by entity name, as relations are.
        relations.forEach { rel ->
            adjacency.getOrPut(rel.fromEntity) { mutableSetOf() }.add(rel.toEntity)
            adjacency.getOrPut(rel.toEntity)   { mutableSetOf() }.add(rel.fromEntity)
        }

        // Build id→entity lookup once
        val byId = entities.values.associateBy { it.id }
        // Relations are keyed by entity name, so start from the name of the entity with this id.
        val start = byId[entityId]?.name ?: entityId

        // The start node is marked visited up front, so it never appears in its own result, even
        // through a cycle.
        val visited = mutableSetOf<String>(start)
        val queue = ArrayDeque<Pair<String, Int>>()
        queue.add(start to 0)
        val result = mutableListOf<KnowledgeEntity>()

        while (queue.isNotEmpty()) {
            val (current, hop) = queue.removeFirst()
            // With maxHops 2, the start (hop 0) and its direct neighbours (hop 1) are expanded,
            // and neighbours two steps away are added to the result but not expanded; maxHops 0
            // returns an empty list.
            if (hop >= maxHops) continue  // depth budget spent — don't expand further
            val neighbors = adjacency[current] ?: continue
            for (neighborId in neighbors) {
                if (neighborId !in visited) {
                    visited.add(neighborId)
                    // A neighbour with no entity of that name is still expanded, but it is not added
                    // to the result.
                    entities[neighborId]?.let { result.add(it) }
                    // Results come out in breadth-first order, nearer entities before farther
                    // ones.
                    queue.add(neighborId to hop + 1)
                }
            }
        }
        return result
        } finally {
            lock.release()
        }
    }

    // ── Stats ─────────────────────────────────────────────────────────────────

    fun getSessionStats(): Map<String, Any> {
        lock.acquire()
        try {
        val active = entries.count { it.status == "ACTIVE" }
        val archived = entries.count { it.status == "ARCHIVED" }
        // A rough size figure: each entry counts its content length plus 100, so two entries of 50
        // characters give 300.
        val memBytes = entries.sumOf { it.content.length + 100 }
        return mapOf(
            "totalEntries" to entries.size,
            "activeEntries" to active,
            "archivedEntries" to archived,
            "totalEntities" to entities.size,
            "totalRelations" to relations.size,
            "sessionId" to sessionId,
            "memoryUsageBytes" to memBytes
        )
        } finally {
            lock.release()
        }
    }

    // ── Merge ─────────────────────────────────────────────────────────────────

    /**
     * Merge entries and knowledge graph data from [other] into this store.
     * Strategy:
     * - Context entries: de-dup by trimmed, lower-cased content — skip duplicates.
     * - Entities: if same name exists, merge observations (add new ones only).
     */
    fun mergeFrom(other: ContextStore) {
        lock.acquire()
        try {
            // Merge context entries (deduplicate by content)
            val existingContents = entries.filter { it.status == "ACTIVE" }
                .map { it.content.trim().lowercase() }.toMutableSet()
            val now = Clock.System.now().toEpochMilliseconds()

            // Only the other store's ACTIVE entries are considered, and they are compared only
            // against this store's ACTIVE contents; adding each new content to the set also drops
            // duplicates inside the other store.
            other.entries.filter { it.status == "ACTIVE" }.forEach { otherEntry ->
                val normalised = otherEntry.content.trim().lowercase()
                if (normalised !in existingContents) {
                    existingContents.add(normalised)
                    // Copies get a new id, this store's current session id and fresh timestamps,
                    // but keep the other fields, such as tags, scope and accessCount.
                    entries.add(otherEntry.copy(id = generateId(), sessionId = sessionId,
                        createdAt = now, updatedAt = now))
                }
            }

            // Merge entities
            other.entities.values.forEach { otherEntity ->
                val existing = entities[otherEntity.name]
                if (existing == null) {
                    // A newly copied entity gets a fresh id, which changes the starting ids that
                    // getRelatedEntities accepts; relations of the other store are not copied.
                    entities[otherEntity.name] = otherEntity.copy(id = generateId())
                } else {
                    // Merge observations
                    val newObs = otherEntity.observations.filter { obs ->
                        existing.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) }
                    }
                    // An existing entity keeps its own type and id; only observations that are
                    // missing are appended.
                    if (newObs.isNotEmpty()) {
                        entities[otherEntity.name] = existing.copy(
                            observations = existing.observations + newObs, updatedAt = now
                        )
                    }
                }
            }
        } finally {
            lock.release()
        }
    }

    // ── Export ────────────────────────────────────────────────────────────────

    /**
     * Export the full context store as a Markdown document.
     * Includes: session header, all entities, relations, recent active entries.
     */
    fun exportMarkdown(): String {
        lock.acquire()
        try {
        // Entity and relation sections list everything, while the entry section is capped at the
        // 50 most recently updated ACTIVE entries.
        return buildString {
        appendLine("# Context Store Export")
        appendLine()
        appendLine("**Session:** $sessionId  ")
        appendLine("**Entities:** ${entities.size}  ")
        appendLine("**Relations:** ${relations.size}  ")
        appendLine("**Total entries:** ${entries.size}")
        appendLine()

        // Knowledge entities section
        if (entities.isNotEmpty()) {
            appendLine("## Knowledge Entities")
            appendLine()
            entities.values.sortedBy { it.name }.forEach { entity ->
                appendLine("### ${entity.name} *(${entity.type})*")
                if (entity.observations.isNotEmpty()) {
                    entity.observations.forEach { obs ->
                        appendLine("- $obs")
                    }
                }
                appendLine()
            }
        }

        // Relations section
        if (relations.isNotEmpty()) {
            appendLine("## Relations")
            appendLine()
            appendLine("| From | Type | To |")
            appendLine("|------|------|----|")
            relations.forEach { rel ->
                appendLine("| ${rel.fromEntity} | ${rel.relationType} | ${rel.toEntity} |")
            }
            appendLine()
        }

        // Recent active context entries
        val recent = entries.filter { it.status == "ACTIVE" }
            .sortedByDescending { it.updatedAt }
            .take(50)
        if (recent.isNotEmpty()) {
            appendLine("## Recent Context Entries (last ${recent.size})")
            appendLine()
            recent.forEach { entry ->
                appendLine("**[${entry.category}]** `${entry.scope}` — ${entry.id.take(8)}")
                if (entry.tags.isNotEmpty()) {
                    appendLine("Tags: ${entry.tags.joinToString(", ")}")
                }
                appendLine()
                appendLine(entry.content.trim())
                appendLine()
                appendLine("---")
                appendLine()
            }
        }
        }
        } finally {
            lock.release()
        }
    }

    // ── Utilities ──────────────────────────────────────────────────────────────

    // Random 128-bit id with UUID v4 version/variant bits, as 32 hex chars without dashes.
    private fun generateId(): String {
        // Sixteen random bytes yield 32 hex characters, since each byte prints as two.
        val bytes = secureRandomBytes(16)
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        return bytes.toHexString()
    }

    /**
     * Masking with 0xff turns a negative byte into 0–255 (so -1 prints as "ff"), and values below
     * 16 get a leading zero so that 0x0a prints as "0a".
     */
    private fun ByteArray.toHexString(): String = joinToString("") {
        val v = it.toInt() and 0xff
        (if (v < 16) "0" else "") + v.toString(16)
    }
}
