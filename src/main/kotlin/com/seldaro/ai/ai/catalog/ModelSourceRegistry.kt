package com.seldaro.ai.ai.catalog

/**
 * The ordered set of catalogue sources this build exposes. Use it to reach a source
 * by id or to list the sources that are currently available.
 */
class ModelSourceRegistry(private val sources: List<ModelSource>) {
    /**
     * Includes sources that are currently unavailable.
     */
    fun all(): List<ModelSource> = sources

    /**
     * With duplicate ids the earliest source in list order wins; an unknown id gives null.
     */
    fun byId(id: String): ModelSource? = sources.firstOrNull { it.id == id }

    /**
     * Sources whose `isAvailable` probe returns true, probed one after another.
     * A probe that throws counts as unavailable, so the source is dropped.
     */
    suspend fun available(): List<ModelSource> =
        sources.filter { runCatching { it.isAvailable() }.getOrDefault(false) }
}
