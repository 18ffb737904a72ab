package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelTask

/**
 * A provider-neutral catalogue of installable models. Sources are composed through
 * a [ModelSourceRegistry].
 */
interface ModelSource {
    /** Stable identifier of the source. */
    val id: String

    /** Human-facing name of the source. */
    val displayName: String

    /** Whether the source is reachable and enabled in this build. */
    suspend fun isAvailable(): Boolean

    /**
     * Catalogue search: one page of metadata-only entries. The files behind a
     * result are left to [resolve].
     */
    suspend fun search(
        query: String,
        task: ModelTask? = null,
        page: Int = 0,
    ): List<ModelCatalogEntry>

    /**
     * Resolve [entry] to concrete download candidates, or report why that is not
     * possible.
     */
    suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult

    /**
     * Re-derive the pin for an already-known download. Returns
     * [PinCrossCheck.UNAVAILABLE] unless a source overrides it.
     */
    suspend fun crossCheckPin(candidate: ResolvedDownload): PinCrossCheck = PinCrossCheck.UNAVAILABLE
}
