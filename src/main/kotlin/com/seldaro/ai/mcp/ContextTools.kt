package com.seldaro.ai.mcp

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/** `store_context`: persists a context entry {scope, category, content, tags?}. */
internal fun ToolDispatcherImpl.handleStoreContext(arguments: JsonObject?): ToolCallResult {
    val args = arguments ?: return errorResult("Missing arguments")
    val scope = stringOrNull(args, "scope") ?: return errorResult("scope is required")
    val category = stringOrNull(args, "category") ?: return errorResult("category is required")
    val content = stringOrNull(args, "content") ?: return errorResult("content is required")
    // Tag elements that are not primitives, or are JSON null, are silently dropped. A `tags` value
    // that is not an array makes `jsonArray` throw.
    val tags = args["tags"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    val entry = contextStore.storeContext(scope, category, content, tags)
    // The confirmation echoes at most the first 100 characters of the content.
    return textResult("Stored context [${entry.id}]: ${content.take(100)}")
}

/** `search_context`: searches context entries with optional scope/category filters and a result limit. */
internal fun ToolDispatcherImpl.handleSearchContext(arguments: JsonObject?): ToolCallResult {
    val args = arguments ?: return errorResult("Missing arguments")
    val query = stringOrNull(args, "query") ?: return errorResult("query is required")
    val results = contextStore.searchContext(
        query = query,
        scope = stringOrNull(args, "scope"),
        category = stringOrNull(args, "category"),
        limit = intOrNull(args, "limit") ?: 10,
    )
    if (results.isEmpty()) return textResult("No matching context found.")
    val text = results.joinToString("\n---\n") {
        "[${it.id}] (${it.scope}/${it.category}) ${it.content}"
    }
    return textResult(text)
}

/** `update_context`: updates an existing context entry's content or status by {id}. */
internal fun ToolDispatcherImpl.handleUpdateContext(arguments: JsonObject?): ToolCallResult {
    val args = arguments ?: return errorResult("Missing arguments")
    val id = stringOrNull(args, "id") ?: return errorResult("id is required")
    val updated = contextStore.updateContext(
        id = id,
        content = stringOrNull(args, "content"),
        status = stringOrNull(args, "status"),
    )
    // A null result means no entry has this id.
    return if (updated != null) {
        textResult("Updated [${updated.id}]: ${updated.content.take(80)}")
    } else {
        errorResult("Context entry not found: $id")
    }
}

/** `create_entity`: creates a knowledge-graph entity {name, type, observations?}. */
internal fun ToolDispatcherImpl.handleCreateEntity(arguments: JsonObject?): ToolCallResult {
    val args = arguments ?: return errorResult("Missing arguments")
    val name = stringOrNull(args, "name") ?: return errorResult("name is required")
    val type = stringOrNull(args, "type") ?: return errorResult("type is required")
    // Same filtering as tags: non-primitive or null observations are dropped, and a non-array
    // value throws.
    val observations = args["observations"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    val entity = contextStore.createEntity(name, type, observations)
    return textResult("Entity '${entity.name}' (${entity.type}): ${entity.observations.size} observations")
}

/** `relate_entities`: relates two entities {from, to, relation}. */
internal fun ToolDispatcherImpl.handleRelateEntities(arguments: JsonObject?): ToolCallResult {
    val args = arguments ?: return errorResult("Missing arguments")
    val from = stringOrNull(args, "from") ?: return errorResult("from is required")
    val to = stringOrNull(args, "to") ?: return errorResult("to is required")
    val relation = stringOrNull(args, "relation") ?: return errorResult("relation is required")
    val rel = contextStore.relateEntities(from, to, relation)
    return textResult("${rel.fromEntity} --[${rel.relationType}]--> ${rel.toEntity}")
}

/** `get_session_summary`: returns the session memory summary. */
internal fun ToolDispatcherImpl.handleGetSessionSummary(): ToolCallResult {
    val summary = contextStore.getSessionSummary()
    return textResult(summary)
}

// ── Team knowledge store · KG write tools ────

/**
 * `kg_record_decision` — records *why* a decision was made as
 * entity(symbol) ← relation(rationale_for) ← entity(rationale). The caller gives:
 * - `symbol`           — function / file / concept the decision is about.
 * - `decision_summary` — one-line summary (becomes rationale entity name and description).
 * - `rationale`        — full paragraph of why (stored in the rationale entity's payload).
 *
 * When `share: true` AND team sync is enabled, an immediate sync is requested.
 */
internal suspend fun ToolDispatcherImpl.handleKgRecordDecision(args: JsonObject?): ToolCallResult {
    val symbol = args?.let { stringOrNull(it, "symbol") }
        ?: return errorResult("Error: 'symbol' required")
    val decisionSummary = args?.let { stringOrNull(it, "decision_summary") }
        ?: return errorResult("Error: 'decision_summary' required")
    val rationale = args?.let { stringOrNull(it, "rationale") }
        ?: return errorResult("Error: 'rationale' required")
    // All three fields are checked before anything is written, so a rejected call leaves no
    // entities or relations behind.
    if (symbol.isBlank() || decisionSummary.isBlank() || rationale.isBlank()) {
        return errorResult("Error: 'symbol', 'decision_summary', and 'rationale' must be non-blank")
    }

    val symbolId = repository.upsertEntity(kind = "symbol", name = symbol, summary = null, payload = null)
    val rationaleId = repository.upsertEntity(
        kind = "rationale",
        name = decisionSummary,
        summary = decisionSummary,
        // The long form goes into the entity payload as JSON.
        payload = buildJsonObject {
            put("symbol", symbol)
            put("rationale", rationale)
        }.toString(),
    )
    // The edge points from the rationale to the symbol, so readers of a symbol must follow
    // incoming `rationale_for` edges.
    repository.addRelation(
        fromId = rationaleId,
        toId = symbolId,
        relation = "rationale_for",
        payload = null,
    )

    // When `share` is absent or not a boolean, nothing is pushed.
    val share = args?.let { booleanOrNull(it, "share") } ?: false
    val sharedNote = when {
        !share -> ""
        // A null `knowledgeSync` is handled the same as a disabled one, and both fall through to
        // the ignored-share note.
        knowledgeSync?.isEnabled() == true -> {
            knowledgeSync.requestSync()
            " Queued for immediate team push."
        }
        else -> " share=true ignored: team-knowledge sync is off (enable \"Sync team knowledge\" in Settings)."
    }
    return textResult(
        "Recorded decision for `$symbol` (rationale entity #$rationaleId → " +
            "symbol entity #$symbolId).$sharedNote",
    )
}

/**
 * `recall_decisions_for_file` — given a path, finds every commit entity whose
 * `touches` edges land on that file and lists the recency-ordered decision
 * summaries (commit subjects + sha + date).
 *
 * Both entity lookups are bounded to 5 000 entities.
 */
internal suspend fun ToolDispatcherImpl.handleRecallDecisionsForFile(args: JsonObject?): ToolCallResult {
    // A missing `path` becomes "" so that absent and empty input share one error, but a
    // whitespace-only path passes this check.
    val path = args?.let { stringOrNull(it, "path") }.orEmpty()
    if (path.isEmpty()) return errorResult("Error: 'path' required")
    // Defaults to 5 and clamps to 1..50, so `max` 0 yields 1 entry and 200 yields 50.
    val max = (args?.let { intOrNull(it, "max") } ?: 5).coerceIn(1, 50)

    // Look up the file entity by name; if absent, no one has touched this file yet.
    val fileEntity = repository.listEntities("file", limit = 5_000)
        .firstOrNull { it.name == path }
        ?: return textResult("No decisions recorded for `$path`. (File hasn't been touched by an ingested commit yet.)")

    // Walk *incoming* `touches` edges — from the commit node to this file node.
    val touchingCommits = repository.relatedTo(fileEntity.id)
        .filter { it.relation == "touches" && it.toId == fileEntity.id }

    if (touchingCommits.isEmpty()) {
        return textResult("No decisions recorded for `$path`.")
    }

    // Resolve each commit to its summary + timestamp, keep the latest N.
    val commitNodes = repository.listEntities("commit", limit = 5_000)
        .associateBy { it.id }
    // Commits outside the 5 000 listed, or edge sources that are not commit entities, are dropped
    // here. The result can therefore be empty even when `touches` edges exist.
    val latest = touchingCommits
        .mapNotNull { rel -> commitNodes[rel.fromId] }
        .sortedByDescending { it.updatedAt }
        .take(max)

    // Needed because every touching edge may have been dropped by the lookup above.
    if (latest.isEmpty()) {
        return textResult("No decisions recorded for `$path`.")
    }

    // `trimEnd` strips the blank line left after the last commit block.
    return textResult(buildString {
        appendLine("## Decisions touching $path")
        appendLine()
        latest.forEach { commit ->
            val sha8 = commit.name.take(8)
            // updatedAt is epoch millis; render as ISO-date for readability.
            val date = formatIsoDate(commit.updatedAt)
            // The date is UTC, so epoch millis 0 render as "1970-01-01".
            appendLine("### $sha8 ($date)")
            appendLine(commit.summary ?: "(no subject)")
            appendLine()
        }
    }.trimEnd())
}

// Minimal ISO-8601 date ("YYYY-MM-DD") from epoch millis, via [kotlin.time.Instant].
internal fun ToolDispatcherImpl.formatIsoDate(epochMillis: Long): String =
    Instant.fromEpochMilliseconds(epochMillis).toString().substringBefore('T')
