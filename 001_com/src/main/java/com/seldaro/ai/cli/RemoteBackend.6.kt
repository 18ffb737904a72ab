package com.seldaro.ai.cli

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
public class RemoteBackend : CliBackend {


    // -------------------------------------------------------------------
    // Edits
    // -------------------------------------------------------------------

    private suspend fun editsShow(invocation: CommandInvocation, out: Emitter) {
        // Left unencoded because it is only compared to the "id" field and never placed in a URL.
        val editId = requiredArg(invocation, 0, "editId")
        // Filter the staged list client-side by edit id.
        val listed = callApi(HttpMethod.Get, "/v1/edits", authenticated = true)
        val edits = (listed as? JsonObject)?.get("edits")?.jsonArray
        // A missing "edits" key makes this null, so the user sees the not-found error below.
        // Entries that are not objects are skipped rather than failing.
        val found = edits?.firstOrNull { it is JsonObject && it.stringOrNull("id") == editId }
        if (found != null) {
            out.result(found)
        } else {
            // An unknown id is reported as bad usage.
            throw ApiFailure(
                CliError(
                    code = "bad_usage",
                    message = "No staged edit with id '$editId'.",
                    hint = "Run `seldaro edits list` to see what is staged.",
                ),
            )
        }
    }

    private suspend fun editAction(invocation: CommandInvocation, action: String): JsonElement {
        // Encoding keeps an id containing "/" or spaces inside one path segment. The action is
        // appended unencoded.
        val editId = requiredArg(invocation, 0, "editId").encodeURLPathPart()
        return callApi(HttpMethod.Post, "/v1/edits/$editId/$action", authenticated = true)
    }

    // -------------------------------------------------------------------
    // Packs
    // -------------------------------------------------------------------

    private suspend fun packAction(invocation: CommandInvocation, action: String): JsonElement {
        val packId = requiredArg(invocation, 0, "packId").encodeURLPathPart()
        return callApi(HttpMethod.Post, "/v1/packs/$packId/$action", authenticated = true)
    }

    // -------------------------------------------------------------------
    // Config
    // -------------------------------------------------------------------

    private suspend fun configGet(invocation: CommandInvocation, out: Emitter) {
        // A blank first argument counts as absent, so no "key" parameter is sent.
        val key = invocation.args.firstOrNull()?.ifBlank { null }
        out.result(
            callApi(
                HttpMethod.Get,
                "/v1/config",
                authenticated = true,
                query = buildMap { if (key != null) put("key", key) },
            ),
        )
    }

    private suspend fun configSet(invocation: CommandInvocation, out: Emitter) {
        val key = requiredArg(invocation, 0, "key")
        val value = requiredArg(invocation, 1, "value")
        out.result(
            callApi(
                HttpMethod.Post,
                "/v1/config",
                authenticated = true,
                body = buildJsonObject {
                    // Both are sent as JSON strings, even when the value looks numeric.
                    put("key", key)
                    put("value", value)
                },
            ),
        )
    }

    // -------------------------------------------------------------------
    // Agent runs: each row's columns are renamed before being emitted.
    // -------------------------------------------------------------------

    private suspend fun agentRuns(invocation: CommandInvocation, out: Emitter) {
        val response = callApi(
            HttpMethod.Get,
            "/v1/agent/runs",
            authenticated = true,
            query = mapOf("limit" to limitParam(invocation)),
        )
        // A missing "runs" key emits an empty "runs" array instead of failing.
        val rows = (response as? JsonObject)?.get("runs")?.jsonArray?.toList().orEmpty()
        out.result(
            buildJsonObject {
                put("runs", JsonArray(rows.map { renameRunColumns(it) }))
            },
        )
    }

}
