@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.seldaro.ai.cli

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.KgEntity
import com.seldaro.ai.knowledge.KnowledgeMerge
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `knowledge` verbs against the structured store, embedded edition.
 *
 * Curated knowledge lives in the knowledge graph as entities; `add` writes
 * `concept` entities whose body rides `summary`. Each returned row carries its
 * `origin` so the caller can see where it came from.
 */

internal const val CLI_ENTRY_KIND = "concept"

/** Default page size for search and list. */
private const val DEFAULT_LIMIT = 20

suspend fun knowledgeSearch(scope: EmbeddedCommandScope): JsonElement {
    val query = searchQueryOf(scope.invocation)
    // Without --limit, search and list both use DEFAULT_LIMIT, which is 20.
    val limit = scope.invocation.intOption("limit") ?: DEFAULT_LIMIT
    queryCharsetNotice(query, "knowledge")?.let { scope.progress(it) }

    val rows = scope.graph.scopeRegistry.rootScope.get<AppDataRepository>()
        .searchEntities(query, limit)
    // A reason is worked out only when nothing came back. Only "no_match" also prints a hint; any
    // other reason reaches the caller solely through the emptyReason field.
    val emptyReason = if (rows.isEmpty()) emptyResultReason(query, limit, false) else null
    if (emptyReason == "no_match") scope.progress("[knowledge] no entries match '$query'.")

    return buildJsonObject {
        put("query", query)
        put(SEARCH_MODE_KEY, searchModeOf(scope.invocation)?.wire)
        putJsonArray("results") { rows.forEach { addJsonObject { putKnowledgeRow(it) } } }
        if (emptyReason != null) put("emptyReason", emptyReason)
    }
}

suspend fun knowledgeList(scope: EmbeddedCommandScope): JsonElement {
    val limit = scope.invocation.intOption("limit") ?: DEFAULT_LIMIT
    val repo = scope.graph.scopeRegistry.rootScope.get<AppDataRepository>()
    // Fetch up to `limit` rows per curated kind, then merge newest-first and
    // trim back to `limit`.
    val rows = KnowledgeMerge.CURATED_KINDS
        .flatMap { kind -> repo.listEntities(kind, limit) }
        .sortedByDescending { it.updatedAt }
        .take(limit)
    // The hint goes only to progress; the JSON still carries an empty entries array.
    if (rows.isEmpty()) {
        scope.progress("[knowledge] nothing curated yet — add one with `seldaro knowledge add --title …`.")
    }
    return buildJsonObject { putJsonArray("entries") { rows.forEach { addJsonObject { putKnowledgeRow(it) } } } }
}

suspend fun knowledgeAdd(scope: EmbeddedCommandScope): JsonElement {
    val body = scope.joinedArgs("body")
    // The title is checked before the repository is touched, so a blank title neither looks
    // anything up nor writes anything.
    val title = requireKnowledgeTitle(scope.invocation.option("title"))
    val repo = scope.graph.scopeRegistry.rootScope.get<AppDataRepository>()
    // Looked up before the upsert so `created` can tell an insert from a replace.
    val existed = repo.findEntity(CLI_ENTRY_KIND, title) != null
    val id = repo.upsertEntity(
        CLI_ENTRY_KIND,
        title,
        body,
        null,
    )
    if (existed) scope.progress("[knowledge] '$title' already existed — its body was replaced.")
    return buildJsonObject {
        put("id", id)
        put("kind", CLI_ENTRY_KIND)
        put("name", title)
        put("summary", body)
        // True only when the lookup above found no entry of this kind with this title; a replaced
        // body reports false.
        put("created", !existed)
    }
}

/** Returns the trimmed title, or fails with a usage error when it is missing or blank. */
fun requireKnowledgeTitle(raw: String?): String =
    raw?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw CliFailure(
            CliError(
                "bad_usage",
                "`knowledge add` needs a non-blank --title: it is the entry's identity, not a label.",
                "seldaro knowledge add --title \"Why we pin the SDK\" <body…>",
            ),
        )

/**
 * Search and list both emit rows through this, so their entries share one shape, origin included.
 */
private fun JsonObjectBuilder.putKnowledgeRow(row: KgEntity) {
    put("id", row.id)
    put("kind", row.kind)
    put("name", row.name)
    put("summary", jsonOf(row.summary))
    put("origin", row.origin)
}
