package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelTask

/**
 * Wraps the bundled [LocalModelCatalog] as a [ModelSource]. Always available.
 * Entries carry their URL + size + SHA-256; this adapter just reshapes data already in hand.
 */
class CuratedModelSource : ModelSource {

    override val id: String = ID
    override val displayName: String = "Bundled"

    override suspend fun isAvailable(): Boolean = true

    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        // The curated list is a single page.
        if (page > 0) return emptyList()
        val base = if (task != null) LocalModelCatalog.forTask(task) else LocalModelCatalog.all
        if (query.isBlank()) return base
        // Matching is a case-insensitive substring test: " Tiny " matches a display name
        // "TinyModel".
        val q = query.trim().lowercase()
        return base.filter {
            it.displayName.lowercase().contains(q) ||
                it.family.lowercase().contains(q) ||
                it.description.lowercase().contains(q)
        }
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        // Curated entries resolve to a single candidate built from the entry itself.
        if (entry.downloadUrls.isEmpty()) {
            return ModelResolveResult.Unsupported("Catalog entry '${entry.id}' carries no download URL.")
        }
        // The URL check runs first, so an entry missing both a URL and a hash reports only the
        // URL.
        if (entry.sha256.isBlank()) {
            return ModelResolveResult.Unsupported(
                "Catalog entry '${entry.id}' carries no SHA-256; integrity verification is mandatory."
            )
        }
        return ModelResolveResult.success(
            candidates = listOf(
                ResolvedDownload(
                    modelId = entry.id,
                    urls = entry.downloadUrls,
                    sizeBytes = entry.sizeBytes,
                    sha256 = entry.sha256,
                    license = entry.license,
                    quantization = entry.quantizations.firstOrNull(),
                    minRamGB = entry.minRamGB,
                )
            ),
            recommendedIndex = 0,
            license = entry.license,
            sourceUrl = entry.sourceUrl,
        )
    }

    companion object {
        const val ID = "curated"
    }
}
