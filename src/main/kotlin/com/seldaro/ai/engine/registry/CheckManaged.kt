package com.seldaro.ai.engine.registry

import java.io.File

/**
 * The integrity pass for a Managed record, against disk. Missing outranks Changed (an absent file has
 * no size to compare).
 *
 * Only a GGUF with a recorded size gets the size check; every other record is checked only for the
 * presence of each of its files. This proves nothing about file content.
 */
internal suspend fun checkManaged(record: LocalModelRecord): Loadability {
    // A record with no shards is one file at its path.
    val paths = if (record.shards.isEmpty()) listOf(record.path) else record.shards
    // Reports the first absent path and stops; later paths are not checked.
    paths.firstOrNull { !File(it).isFile }?.let { missing -> return Loadability.Missing(record, missing) }
    if (record.format == ModelFormat.GGUF && record.sizeBytes != null) {
        // Only the main path is measured, even when shards are listed.
        val current = File(record.path).length()
        if (current != record.sizeBytes) {
            return Loadability.Changed(record, "size is $current, registered ${record.sizeBytes} bytes")
        }
    }
    // With shards this is the first shard, not record.path.
    return Loadability.Available(record, paths.first())
}
