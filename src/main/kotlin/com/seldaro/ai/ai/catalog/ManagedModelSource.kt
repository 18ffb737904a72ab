package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry

/**
 * A model source backed by a runner-managed store rather than the app's own
 * download pipeline.
 */
interface ManagedModelSource : ModelSource {
    /** Runner display name for the UI. */
    val managerName: String

    /** Inspection: is this model present, what would a pull disclose. */
    suspend fun inspect(entry: ModelCatalogEntry): ManagedInspection

    /** Pull the runner tracks in its own store, reporting progress through [onProgress]. */
    suspend fun pull(
        entry: ModelCatalogEntry,
        onProgress: (String) -> Unit,
    ): ManagedPullResult
}
