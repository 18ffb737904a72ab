/*
 * Reindexes one or all indexed directories on request, using the server's repository and file
 * indexer. After the bearer check and an availability check, it reads an optional JSON body with
 * "directory" and "full", selects matching directories, then either rebuilds each one or reindexes
 * only its changed paths. A failure in one directory is recorded and the others still run. All
 * outcomes return in one JSON response tagged with the request id.
 */
package com.seldaro.ai.server

import com.seldaro.ai.indexer.detectChangedPaths
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class ReindexRouteHandler(private val server: LocalApiServer) {
    suspend fun handle(post: RoutingContext) {
        val reqId = server.newRequestId()
        // Counted before authentication, so rejected requests are included too.
        server.requestCount.incrementAndGet()
        val call = post.call
        if (!server.requireBearer(call, reqId)) return

        val repo = server.repository
        val indexer = server.fileIndexer
        if (repo == null || indexer == null) {
            server.respondError(call, HttpStatusCode.ServiceUnavailable, "Reindex not available", reqId)
            return
        }

        val bodyJson = try {
            val text = call.receiveText()
            // A blank body becomes an empty object, so both options fall back to their defaults:
            // every directory, diff mode. A body that parses but is not an object fails in
            // jsonObject and gets a 400.
            if (text.isBlank()) buildJsonObject { } else server.json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            server.respondError(call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", reqId)
            return
        }
        val directoryArg = bodyJson.stringOrNull("directory")
        val full = bodyJson["full"]?.jsonPrimitive?.booleanOrNull ?: false

        val dirs = repo.fetchAllDirectories()
        // A directory matches by exact path or by name, so a name shared by several directories
        // selects all of them.
        val targets = if (directoryArg.isNullOrBlank()) dirs else dirs.filter { it.path == directoryArg || it.name == directoryArg }
        if (targets.isEmpty()) {
            val message = if (directoryArg.isNullOrBlank()) "No indexed directories" else "No indexed directory matches '$directoryArg'"
            server.respondError(call, HttpStatusCode.NotFound, message, reqId)
            return
        }

        // A full reindex rebuilds the whole directory; otherwise only changed paths are reindexed.
        val results = targets.map { dir ->
            try {
                if (full) {
                    indexer.indexDirectory(dir) { }
                    Triple(dir.name, true, "full")
                } else {
                    val changed = indexer.detectChangedPaths(dir)
                    // With no changes the indexer is not called, and the directory still reports
                    // zero files.
                    if (changed.isNotEmpty()) indexer.reindexFiles(dir, changed, true)
                    // The type of the middle value (count, flag or message) decides which field
                    // the response writes for this directory.
                    Triple(dir.name, changed.size, "diff")
                }
            } catch (e: Exception) {
                Triple(dir.name, "error: ${e.message}", "error")
            }
        }
        call.respond(
            buildJsonObject {
                put("id", reqId)
                putJsonArray("directories") {
                    results.forEach { (name, outcome, mode) ->
                        addJsonObject {
                            put("name", name)
                            put("mode", mode)
                            // For example, a diff run that finds 3 changed paths yields
                            // "files_reindexed": 3, and a full run yields "reindexed": true.
                            when (outcome) {
                                is Number -> put("files_reindexed", outcome)
                                is Boolean -> put("reindexed", outcome)
                                else -> put("error", outcome.toString())
                            }
                        }
                    }
                }
            },
        )
    }
}
