package com.seldaro.ai.cli

import com.seldaro.ai.knowledge.KnowledgeMerge
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class RemoteBackend(
    private val ctx: CliContext,
    private val kind: BackendKind,
) : CliBackend {


    /**
     * `knowledge search <query...>` — asks the server for matching curated entries and returns them as an
     * attributed search payload. [queryCharsetNotice] may warn about the query; [emptyResultReason] explains an
     * empty answer.
     */
    private suspend fun knowledgeSearch(invocation: CommandInvocation, out: Emitter) {
        val query = searchQueryOf(invocation)
        val limit = invocation.intOption("limit") ?: 20
        queryCharsetNotice(query, "knowledge")?.let { ctx.progress(it) }
        val response = callApi(HttpMethod.Get, "/v1/knowledge/search", authed = true, query = mapOf("q" to query, "limit" to limit.toString()))
        // A non-object response or a missing `results` yields no rows, but a `results` value that
        // is not an array throws.
        val serverResults = (response as? JsonObject)?.get("results")?.jsonArray ?: emptyList()
        // The notice is printed only when emptyResultReason says "no_match"; other reasons for an
        // empty answer stay silent here.
        if (serverResults.isEmpty() && emptyResultReason(query, limit, false) == "no_match") {
            ctx.progress("[knowledge] no entries match '$query'.")
        }
        out.result(
            attributedSearchPayload(
                buildJsonObject {
                    put("results", JsonArray(serverResults))
                },
                query,
                serverResults.size,
                limit,
            ),
        )
    }

    /** `knowledge list` — curated entries, newest first. */
    private suspend fun knowledgeList(invocation: CommandInvocation, out: Emitter) {
        // The same limit caps each per-kind request and the merged list, so with two kinds at
        // limit 20 up to 40 rows are fetched and 20 kept.
        val limit = invocation.intOption("limit") ?: 20
        // One request per curated kind; the rows are merged, sorted and cut to the limit.
        val listed = KnowledgeMerge.CURATED_KINDS.flatMap { kind ->
            val response = callApi(HttpMethod.Get, "/v1/knowledge/entities", authed = true, query = mapOf("kind" to kind, "limit" to limit.toString()))
            (response as? JsonObject)?.get("results")?.jsonArray ?: emptyList()
        }.sortedByDescending { it.updatedAtOf() }.take(limit)
        if (listed.isEmpty()) ctx.progress("[knowledge] nothing curated yet — add one with `examplecli knowledge add --title …`.")
        out.result(buildJsonObject { put("entries", JsonArray(listed)) })
    }

    /** Server `updatedAt` off an entity row — for the newest-first sort; 0 when the row lacks it. */
    private fun JsonElement.updatedAtOf(): Long = ((this as? JsonObject)?.get("updatedAt") as? JsonPrimitive)?.longOrNull ?: 0L

    /** Rename the run-history row keys: `providerId` → `provider`, `editCount` → `edits`. */
    private fun JsonElement.renameRunColumns(): JsonElement {
        val obj = this as? JsonObject ?: return this
        // A missing source key becomes JsonNull rather than being dropped, so `provider` and
        // `edits` are always present; non-object rows pass through unchanged.
        return JsonObject(
            obj.minus("providerId").minus("editCount") + mapOf("provider" to (obj["providerId"] ?: JsonNull), "edits" to (obj["editCount"] ?: JsonNull)),
        )
    }

    /** `knowledge add <body…>` — stores a curated entry named by `--title` with the body as its summary. */
    private suspend fun knowledgeAdd(invocation: CommandInvocation, out: Emitter) {
        // Trimming makes a whitespace-only body count as empty.
        val body = invocation.joinedArgs().trim()
        // The body is checked before the title, so a missing body is reported first.
        if (body.isEmpty()) throw ApiFailure(CliError("bad_usage", "`knowledge add` needs a body.", "Pass the text to store: examplecli knowledge add --title <text> <body…>."))
        // A rejected title is reported as an API failure carrying the same error.
        val title = try {
            requireKnowledgeTitle(invocation.option("title"))
        } catch (failure: CliFailure) {
            throw ApiFailure(failure.error)
        }
        out.result(
            callApi(
                HttpMethod.Post,
                "/v1/knowledge/entities",
                authed = true,
                body = buildJsonObject {
                    // The title is sent as the entity's `name`.
                    put("name", title)
                    put("summary", body)
                },
            ),
        )
    }

}
