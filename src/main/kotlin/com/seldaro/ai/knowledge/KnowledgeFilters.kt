package com.seldaro.ai.knowledge

import com.seldaro.ai.db.KgEntity

/**
 * Pure filter over knowledge-graph entities.
 *
 * Only curated kinds ([KnowledgeMerge.CURATED_KINDS]) pass the filter.
 */
object KnowledgeFilters {
    /**
     * @param kinds            if non-empty, restrict to these kinds (subset of [KnowledgeMerge.CURATED_KINDS]).
     * @param origin           if non-null, restrict to `entity.origin == origin`.
     */
    fun apply(
        entities: List<KgEntity>,
        kinds: Set<String> = emptySet(),
        origin: String? = null,
    ): List<KgEntity> {
        // Input order is kept.
        return entities.filter { e ->
            if (e.kind !in KnowledgeMerge.CURATED_KINDS) return@filter false
            // Empty means any curated kind; a requested non-curated kind still matches nothing,
            // because the check above drops it first.
            if (kinds.isNotEmpty() && e.kind !in kinds) return@filter false
            // Null accepts every origin.
            if (origin != null && e.origin != origin) return@filter false
            true
        }
    }

    /** Whether a local row has never been synced or was changed after its last sync. */
    fun isPendingPush(entity: KgEntity): Boolean =
        entity.origin == "local" &&
            (entity.syncedAt == null || entity.updatedAt > entity.syncedAt)
}
