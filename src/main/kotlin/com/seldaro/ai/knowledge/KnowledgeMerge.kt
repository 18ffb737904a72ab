package com.seldaro.ai.knowledge

import com.seldaro.ai.db.KgEntity
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Pure last-write-wins merge of team knowledge pulled from the server into the local graph (no I/O). */
object KnowledgeMerge {

    /** Curated kinds that sync with the team; every other kind is skipped. */
    val CURATED_KINDS: Set<String> = setOf("concept", "rationale", "annotation", "pr")

    /** Payload key carrying the team author. */
    const val AUTHOR_PAYLOAD_KEY = "_author"

    private val json = Json { ignoreUnknownKeys = true }

    sealed interface MergeAction {
        /** First time we've seen this server entity → create a local row. */
        data class Insert(
            val kind: String,
            val name: String,
            val summary: String?,
            val payload: String?,
            val createdAtMs: Long,
            val updatedAtMs: Long,
            val remoteId: String?,
        ) : MergeAction

        /** Replace a local row's content with the newer pulled version. */
        data class Overwrite(
            val localId: Long,
            val summary: String?,
            val payload: String?,
            val updatedAtMs: Long,
            val origin: String,
            val remoteId: String?,
        ) : MergeAction

        /** The local row already mirrors the pulled entity and isn't older — stamp the id, no content change. */
        data class MarkSynced(val localId: Long, val remoteId: String?) : MergeAction

        /** Server says deleted; remove the local mirror row (only ever ingested rows). */
        data class Delete(val localId: Long) : MergeAction

        /** Nothing to do — e.g. the kind isn't curated, or the local row isn't older. */
        data object Skip : MergeAction
    }

    /** [local] is the existing local row matched to [pulled], or null. [nowMs] timestamps a row whose
     *  server time didn't parse. */
    fun planMerge(local: KgEntity?, pulled: KnowledgeEntity, nowMs: Long): MergeAction {
        // The kind filter runs first, so deletions of non-curated kinds are skipped too.
        if (pulled.kind !in CURATED_KINDS) return MergeAction.Skip
        // An unparseable updatedAt becomes 0, so that pulled copy never beats an existing row with
        // a positive updatedAt; only Insert swaps in nowMs.
        val pulledMs = isoToEpochMillis(pulled.updatedAt)

        // Deletion is checked before the null-local case, so a deleted entity never creates a
        // local row.
        if (pulled.isDeleted != 0) {
            // Only remove rows we ingested (origin == team); never delete something the user owns locally.
            return if (local != null && local.origin == "team") MergeAction.Delete(local.id) else MergeAction.Skip
        }

        // Non-positive parsed times (failed parse, or pre-1970) fall back to nowMs, so an inserted
        // row always gets a positive timestamp.
        if (local == null) {
            return MergeAction.Insert(
                kind = pulled.kind,
                name = pulled.name,
                summary = pulled.summary,
                payload = embedAuthor(pulled.payload, pulled.authorUserId),
                createdAtMs = isoToEpochMillis(pulled.createdAt).takeIf { it > 0 } ?: nowMs,
                updatedAtMs = pulledMs.takeIf { it > 0 } ?: nowMs,
                remoteId = pulled.id.ifBlank { null },
            )
        }

        // Same server entity: take the pulled version if it's newer, otherwise just mark the row synced.
        if (local.remoteId != null && local.remoteId == pulled.id) {
            // Strictly newer only: equal timestamps just mark the row synced, so re-pulling the
            // same version never rewrites content.
            return if (pulledMs > local.updatedAt) {
                MergeAction.Overwrite(
                    local.id, pulled.summary,
                    if (local.origin == "team") embedAuthor(pulled.payload, pulled.authorUserId) else pulled.payload,
                    pulledMs, local.origin, local.remoteId,
                )
            } else {
                MergeAction.MarkSynced(local.id, local.remoteId)
            }
        }

        // Otherwise the pulled copy wins only if newer; the row becomes a team row bound to the pulled id.
        if (pulledMs > local.updatedAt) {
            return MergeAction.Overwrite(
                local.id, pulled.summary, embedAuthor(pulled.payload, pulled.authorUserId), pulledMs, "team",
                pulled.id.ifBlank { null },
            )
        }
        // The local row is at least as new as the pulled copy, so local content stays.
        return MergeAction.Skip
    }

    /** Whether [action] writes remote-derived data locally. */
    fun isRemoteChange(action: MergeAction): Boolean = when (action) {
        is MergeAction.Insert, is MergeAction.Overwrite, is MergeAction.Delete -> true
        is MergeAction.MarkSynced, MergeAction.Skip -> false
    }

    /** ISO-8601 instant → epoch millis; 0 on parse failure (treated as "older"). */
    fun isoToEpochMillis(iso: String): Long =
        iso.runCatching { Instant.parse(this).toEpochMilliseconds() }.getOrDefault(0L)

    /** Embed the team author into a payload for display on a pulled row. Returns [payload] unchanged when
     *  [author] is blank or [payload] isn't an object. */
    fun embedAuthor(payload: String?, author: String): String? {
        if (author.isBlank()) return payload
        // A null or blank payload yields a new object, e.g. author "u1" gives {"_author":"u1"}.
        // Arrays, primitives or bad JSON return the payload untouched, without an author.
        val base = if (payload.isNullOrBlank()) JsonObject(emptyMap())
        else payload.runCatching { json.parseToJsonElement(this) as? JsonObject }.getOrNull() ?: return payload
        // Map plus replaces any existing _author value instead of duplicating the key.
        return JsonObject(base + (AUTHOR_PAYLOAD_KEY to JsonPrimitive(author))).toString()
    }

    /** The team author stored in a payload (see [embedAuthor]), or null when absent/unparseable. */
    fun authorFromPayload(payload: String?): String? {
        if (payload.isNullOrBlank()) return null
        val obj = payload.runCatching { json.parseToJsonElement(this) as? JsonObject }.getOrNull() ?: return null
        // jsonPrimitive throws when the value is an object or array, so runCatching turns that
        // into null.
        return obj.runCatching { get(AUTHOR_PAYLOAD_KEY)?.jsonPrimitive?.content }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }
}
