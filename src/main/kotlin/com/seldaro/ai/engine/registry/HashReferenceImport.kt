package com.seldaro.ai.engine.registry

import kotlinx.coroutines.withContext

/**
 * Hashing finished: rename onto the computed id and write the verified record. An existing id means
 * that content is already registered, so the shallow draft is removed and nothing is written.
 */
internal suspend fun DesktopLocalModelRegistry.hashReferenceImport(
    newId: String,
    ref: ReferenceRecord,
    hashed: ReferenceRecord,
): ImportProgress {
    // Only a re-key can collide; an unchanged id skips the lookup.
    val existing = if (newId != ref.id) existingRecord(newId) else null
    if (existing != null) {
        withContext(io) { deleteRefFile(ref) }
        refreshLocked()
        // Prefers the record as listed after refresh, falling back to the one found before it.
        return ImportProgress.Done(find(_records.value, newId) ?: existing, alreadyRegistered = true)
    }
    withContext(io) { finishHash(hashed, newId, ref) }
    refreshLocked()
    // Listing after refresh confirms the write; a missing entry counts as failed.
    return find(_records.value, newId)
        ?.let { ImportProgress.Done(it) }
        ?: ImportProgress.Failed("import_failed", "'$newId' was written but does not list.")
}
