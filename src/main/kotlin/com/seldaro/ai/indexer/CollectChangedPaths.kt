package com.seldaro.ai.indexer

import com.seldaro.ai.model.IndexedDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the set of paths whose on-disk content has changed (or
 * that have been added / removed) since the last index of [directory].
 *
 * We use `(size, modifiedDate)` as a cheap proxy for content equality — when
 * both match the previously-stored row, we skip the file.
 */
internal suspend fun FileIndexer.detectChangedPaths(directory: IndexedDirectory): Set<String> =
  withContext(Dispatchers.Default) {
    val dirPath = directory.path
    // A missing directory returns nothing, so paths indexed earlier are not reported as removed.
    if (!fileSystem.fileExists(dirPath)) return@withContext emptySet()

    val diskFiles = walkDirectoryFiltered(dirPath)
    val existingMeta = repository.existingFileMeta(directory.id)
    val changed = mutableSetOf<String>()
    val diskPaths = mutableSetOf<String>()

    for (entry in diskFiles) {
      // Collected so the loop below can find indexed paths that are gone from disk.
      diskPaths += entry.path
      val meta = existingMeta[entry.path]
      // Paths without a stored row are new, so they always count as changed.
      val unchanged = meta != null &&
        meta.sizeBytes == entry.sizeBytes &&
        meta.modifiedDate == entry.lastModified
      if (!unchanged) changed += entry.path
    }
    // Paths that were indexed before but are gone from disk count as changed.
    for (path in existingMeta.keys) {
      if (path !in diskPaths) changed += path
    }
    changed
  }
