/*
 * Runs the repository's text search, then has the active embedding provider embed the query.
 * Nearest chunks come from the vector index or, failing that, from a scan of stored embeddings
 * scored by cosine. Both ranked lists go to fuse, which merges them per file through
 * reciprocalRankFusion and keeps one hit per path.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CancellationException
import kotlin.math.sqrt

private const val TAG = "SemanticSearch"

/**
 * Results of one hybrid search. [semanticProviderId] names the embedding provider whose vectors
 * took part; null means no provider answered (or embedding the query failed), so the results come
 * from text search alone.
 */
data class HybridSearchOutcome(
    val results: List<HybridSearchResult>,
    val semanticProviderId: String? = null,
)

/**
 * Hybrid code search: full-text hits from [AppDataRepository.searchText] fused by reciprocal rank
 * with nearest chunk embeddings for the query, taken from [vectorIndex] when it is ready, else by
 * scanning the stored vectors. Without an active embedding provider it is text search only.
 */
class SemanticSearch(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val vectorIndex: VectorIndex? = null,
) {
    suspend fun hybridSearch(
        query: String,
        projectId: Long? = null,
        limit: Int = 20,
        language: String? = null,
    ): HybridSearchOutcome {
        // Text search runs whatever happens to embedding, so its hits are always part of the
        // result.
        val text = repository.searchText(query, projectId, language, limit.toLong())
        val textHits = text.map { hit ->
            HybridSearchResult(hit.fullPath, hit.relativePath, snippet = hit.content, matchType = SemanticMatchType.TEXT, score = 0.0)
        }
        // A null from semanticHits means text only; that single list still goes through fuse, so
        // the top text hit scores 1/61 instead of 0.0.
        val (providerId, semanticHits) = semanticHits(query, projectId, limit, language)
            ?: return HybridSearchOutcome(fuse(listOf(textHits), limit), null)
        return HybridSearchOutcome(fuse(listOf(semanticHits, textHits), limit), providerId)
    }

    /** Nearest chunks for [query] with the provider's id, or null when no provider can embed it. */
    private suspend fun semanticHits(query: String, directoryId: Long?, limit: Int, language: String?): Pair<String, List<HybridSearchResult>>? {
        val provider = registry.active() ?: return null
        // Provider errors are logged and treated like a missing provider; an empty embedding list
        // also ends in null through firstOrNull.
        val vector = try {
            provider.embed(listOf(query)).firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "embedding the query failed (${provider.id}): ${e.message}")
            null
        } ?: return null
        val encoded = VectorCodec.encode(vector)
        // A null index, or a null answer from it, falls through to the scan below.
        val ann = vectorIndex?.search(encoded, provider.model, vector.size, directoryId, language, limit)
        // The scan keeps only embeddings from the query's model and vector size, since cosine
        // scores across models or dimensions do not compare; the top limit scores become the
        // semantic ranking.
        val hits = ann?.map {
            HybridSearchResult(it.fullPath, it.relativePath, it.startLine.toInt(), it.endLine.toInt(), it.snippet,
                SemanticMatchType.SEMANTIC, it.cosine)
        } ?: repository.listEmbeddings(directoryId)
            .filter { it.model == provider.model && it.dims.toInt() == vector.size && (language == null || it.language == language) }
            .map { it to VectorCodec.cosineAgainstEncoded(vector, it.vector) }
            .sortedByDescending { it.second }
            .take(limit)
            .map { (row, score) ->
                HybridSearchResult(row.fullPath, row.relativePath, row.startLine.toInt(), row.endLine.toInt(), row.snippet,
                    SemanticMatchType.SEMANTIC, score)
            }
        return provider.id to hits
    }

    /**
     * Fuses ranked lists by file: a file found by both kinds becomes [SemanticMatchType.BOTH] and
     * keeps the semantic hit's lines and snippet; the score is the fused one.
     */
    private fun fuse(lists: List<List<HybridSearchResult>>, limit: Int): List<HybridSearchResult> {
        // Insertion order plus putIfAbsent keep the first hit per path from the earliest list,
        // which is the semantic list when there is one.
        val first = LinkedHashMap<String, HybridSearchResult>()
        val kinds = HashMap<String, MutableSet<SemanticMatchType>>()
        for (list in lists) for (hit in list) {
            first.putIfAbsent(hit.fullPath, hit)
            kinds.getOrPut(hit.fullPath) { HashSet() } += hit.matchType
        }
        // distinct() leaves each file one rank per list, its best, so a file with several matching
        // chunks counts once per list.
        return reciprocalRankFusion(lists.map { list -> list.map { it.fullPath }.distinct() })
            .entries.sortedByDescending { it.value }
            .take(limit)
            .map { (path, score) ->
                val hit = first.getValue(path)
                // Example: semantic rank 1 and text rank 3 give BOTH with 1/61 + 1/63 ≈ 0.0323,
                // ahead of a file ranked 1 in only one list at 1/61 ≈ 0.0164.
                val type = if (kinds.getValue(path).size > 1) SemanticMatchType.BOTH else hit.matchType
                hit.copy(matchType = type, score = score)
            }
    }
}

/** Cosine similarity of two vectors; 0.0 when their sizes differ or either has zero norm. */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Double {
    if (a.size != b.size) return 0.0
    var dot = 0.0
    var normA = 0.0
    var normB = 0.0
    for (i in a.indices) {
        // Products are summed in Double so Float rounding does not build up over long vectors.
        dot += a[i].toDouble() * b[i]
        normA += a[i].toDouble() * a[i]
        normB += b[i].toDouble() * b[i]
    }
    if (normA == 0.0 || normB == 0.0) return 0.0
    // Example: [1, 0] against [1, 1] gives 1 / (1 · √2) ≈ 0.707.
    return dot / (sqrt(normA) * sqrt(normB))
}

/**
 * Reciprocal rank fusion: each id scores the sum of `1 / (k + rank)` over the rankings that hold
 * it (rank from 1), so ids ranked high by several lists come first.
 */
fun <T> reciprocalRankFusion(rankings: List<List<T>>, k: Int = 60): Map<T, Double> {
    val scores = LinkedHashMap<T, Double>()
    for (ranking in rankings) {
        // index counts from 0, hence the +1; with the default k = 60 the top entry of a list adds
        // 1/61.
        ranking.forEachIndexed { index, id ->
            scores[id] = (scores[id] ?: 0.0) + 1.0 / (k + index + 1)
        }
    }
    return scores
}
