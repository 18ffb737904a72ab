package com.seldaro.ai.engine.registry

import kotlinx.coroutines.withContext

/** The lineage-only write, gated: the registered-wins branch (an identical existing Run record wins as AlreadyRegistered; never a conflicting overwrite), the id write, then the
 * resolving list. */
internal suspend fun DesktopLocalModelRegistry.registerLineageOnly(record: LocalModelRecord, ref: ReferenceRecord): PromoteResult {
    // Registered wins before anything is written: never a conflicting overwrite.
    existingRecord(record.id)?.let { existing ->
        return if (existing.location == ModelLocation.RUN && existing.path == ref.path) {
            // Same Run record at the same path: the earlier registration stands, and nothing is
            // written.
            PromoteResult.AlreadyRegistered(existing)
        } else {
            // Any other clash fails rather than overwrite.
            PromoteResult.Failed("id_exists", "'${record.id}' is already registered; ids are never overwritten.")
        }
    }
    withContext(io) { writeLineage(ref) }
    refreshLocked()
    // Reread after refresh; a record that does not list counts as a failure.
    return find(_records.value, record.id)?.let { PromoteResult.Registered(it) }
        ?: PromoteResult.Failed("register_failed", "'${record.id}' was written but does not list.")
}
