/*
 * Answers an index-status request with JSON: it counts the request, checks the bearer token, then
 * reads the repository's directories, optionally narrowed by a query parameter, and pairs each
 * with the state from describeIndexState. Every response, success or error, carries the same
 * generated request id.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Reports the index state of all indexed directories, or of the one named by the "directory" query parameter. */
internal suspend fun LocalApiServer.indexStatusRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val call = context.call
    // Returns early when requireBearer fails, after the request has already been counted.
    if (!requireBearer(call, reqId)) return

    // Copied into a local val so the null check smart-casts for every later use.
    val repo = repository
    if (repo == null) {
        respondError(call, HttpStatusCode.ServiceUnavailable, "Index status not available", reqId)
        return
    }

    // A blank or whitespace-only value becomes null, so "?directory=  " lists all directories.
    val repoParam = call.request.queryParameters["directory"]?.trim()?.takeIf { it.isNotEmpty() }
    val directories = repo.fetchAllDirectories().filter {
        // Matches the full path or the name, so two directories sharing a name are both returned.
        repoParam == null || it.path == repoParam || it.name == repoParam
    }

    val statuses = directories.map { dir ->
        dir to describeIndexState(repo, dir)
    }

    call.respond(buildJsonObject {
        put("id", reqId)
        putJsonArray("directories") {
            // A requested directory that is not indexed is still reported
            if (statuses.isEmpty() && repoParam != null) {
                addJsonObject {
                    put("repo", repoParam)
                    put("indexed", false)
                }
            }
            for ((dir, state) in statuses) {
                addJsonObject {
                    put("repo", dir.path)
                    put("indexed", true)
                    put("files", state.files)
                    put("symbols", state.symbols)
                    // A missing timestamp is written as JSON null.
                    put("lastIndexed", dir.lastIndexed?.toString())
                    put("semanticReady", state.semanticReady)
                }
            }
        }
    })
}
