/*
 * Keeps annotations in an in-memory map keyed by id and loads them from a JSON file through the
 * reader. After each successful add, resolve or remove, it writes the whole map back through the
 * writer. It then republishes a snapshot to the annotations flow, sorted by file path and then
 * line. The list and formatForTool methods read that snapshot without taking the lock.
 */
package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.uuid.Uuid

/**
 * CRUD over file annotations. Every mutation re-writes the backing file through
 * [writer]; resolved entries are kept but filtered out of [list] by default.
 */
class AnnotationsService(
    private val reader: AnnotationsFileReader,
    private val writer: AnnotationsFileWriter,
) {
    /**
     * Serializes load and the three mutations, so a map change, its file write and its republish
     * are never interleaved with another caller's.
     */
    private val mutex = Mutex()
    private val store: MutableMap<String, Annotation> = mutableMapOf()
    private val _annotations = MutableStateFlow<List<Annotation>>(emptyList())
    val annotations: StateFlow<List<Annotation>> = _annotations.asStateFlow()

    suspend fun load(): LoadResult = mutex.withLock {
        // A missing file gives LoadResult(0, 0). Unparseable JSON gives LoadResult(0, 1) and
        // leaves the current map and snapshot untouched.
        val raw = reader.read() ?: return@withLock LoadResult(0, 0)
        val parsed = runCatching {
            Json { ignoreUnknownKeys = true; isLenient = true }
                .decodeFromString<AnnotationsFile>(raw)
        }.getOrElse {
            return@withLock LoadResult(0, 1)
        }
        store.clear()
        // A duplicate id keeps the later entry, yet the returned count still includes every parsed
        // entry.
        parsed.annotations.forEach { store[it.id] = it }
        republish()
        LoadResult(parsed.annotations.size, 0)
    }

    suspend fun add(filePath: String, line: Int, author: String, text: String, tags: List<String> = emptyList()): Annotation =
        mutex.withLock {
            val id = Uuid.random().toString()
            // Clamp caller-supplied fields before they are stored and written out.
            val clampedLine = line.coerceAtLeast(1)
            val safeAuthor = author.take(64).ifBlank { "unknown" }
            val safeText = text.take(MAX_ANNOTATION_CHARS)
            // Only the first 8 tags are kept, and each is cut to 32 characters.
            val safeTags = tags.take(8).map { it.take(32) }
            val annotation = Annotation(
                id = id,
                filePath = filePath,
                line = clampedLine,
                author = safeAuthor,
                text = safeText,
                tags = safeTags,
                createdAt = Clock.System.now(),
                resolvedAt = null,
            )
            store[annotation.id] = annotation
            persist()
            republish()
            annotation
        }

    suspend fun resolve(id: String): Boolean = mutex.withLock {
        val existing = store[id] ?: return@withLock false
        // An entry that is already resolved keeps its original timestamp, and nothing is written.
        if (existing.resolvedAt != null) return@withLock false
        store[id] = existing.copy(resolvedAt = Clock.System.now())
        persist()
        republish()
        true
    }

    suspend fun remove(id: String): Boolean = mutex.withLock {
        // The file is rewritten only when an entry was actually removed.
        val removed = store.remove(id) != null
        if (removed) {
            persist()
            republish()
        }
        removed
    }

    /** Filter to a single file, drop resolved entries unless explicitly asked. */
    fun list(filePath: String, includeResolved: Boolean = false): List<Annotation> =
        _annotations.value
            .asSequence()
            .filter { it.filePath == filePath }
            .filter { includeResolved || it.resolvedAt == null }
            .sortedBy { it.line }
            .toList()

    fun formatForTool(filePath: String): String {
        val list = list(filePath)
        if (list.isEmpty()) return "No annotations recorded for `$filePath`."
        return buildString {
            append("## Annotations on `").append(filePath).append("`\n\n")
            for (a in list) {
                // Tags ["bug", "ui"] render as " [bug] [ui]", and no tags add nothing.
                val tags = if (a.tags.isEmpty()) "" else " " + a.tags.joinToString(" ") { "[$it]" }
                append("- **L").append(a.line).append("** (")
                    .append(a.author).append(tags).append("): ")
                    .append(a.text).append('\n')
            }
        }
    }

    private suspend fun persist() {
        // Writes values in map order, unlike the sorted snapshot that republish builds.
        val payload = AnnotationsFile(annotations = store.values.toList())
        val raw = Json.encodeToString(AnnotationsFile.serializer(), payload)
        writer.write(raw)
    }

    private fun republish() {
        _annotations.value = store.values.sortedWith(compareBy<Annotation> { it.filePath }.thenBy { it.line })
    }

    companion object {
        const val MAX_ANNOTATION_CHARS = 2000
    }
}
