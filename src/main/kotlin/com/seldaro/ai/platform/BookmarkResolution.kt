package com.seldaro.ai.platform

/**
 * Result of resolving a security-scoped bookmark.
 *
 * @param path       The resolved file path.
 * @param isStale    True if the bookmark is stale. Stale bookmarks still
 *                   resolve to a path but should be re-created and re-saved.
 */
data class BookmarkResolution(
    val path: String,
    val isStale: Boolean = false,
)
