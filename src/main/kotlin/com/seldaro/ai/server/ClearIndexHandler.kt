package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wipes an indexed directory's files via [AppDataRepository.deleteFileWithMetadata],
 * then resets its aggregate stats.
 *
 * The caller must NAME the directory (repo path OR display name).
 * The directory record itself is KEPT, so re-indexing is a one-call operation.
 */
internal class ClearIndexHandler(private val server: LocalApiServer) {

    suspend operator fun invoke(post: RoutingContext) {
        val reqId = server.newRequestId()
        // Counted before auth, so rejected requests are included.
        server.requestCount.incrementAndGet()
        val call = post.call

        if (!server.requireBearer(call, reqId)) return

        val repo = server.repository
        if (repo == null) {
            server.respondError(call, HttpStatusCode.ServiceUnavailable, "Index clear not available", reqId)
            return
        }

        val body = server.receiveJsonObject(call, reqId) ?: return
        val wanted = stringOrNull(body, "directory")?.trim()
        // A blank or whitespace-only name is rejected here instead of clearing every index.
        if (wanted.isNullOrEmpty()) {
            server.respondError(
                call, HttpStatusCode.BadRequest,
                "Missing 'directory' field — clearing every index requires naming the one you mean", reqId,
            )
            return
        }

        // Resolve the directory by repo path or display name.
        val directory = repo.fetchAllDirectories().firstOrNull { it.path == wanted || it.name == wanted }
        if (directory == null) {
            server.respondError(call, HttpStatusCode.NotFound, "No indexed directory matches '$wanted'", reqId)
            return
        }

        // Enumerate the directory's current file set; only the ids are needed.
        val files = repo.fetchFileIdsAndPathsByDirectoryId(directory.id)
        val fileIds = files.map { it.first }

        // Counts only completed deletes, so the error reply can report how far the clear got, e.g.
        // "after 3 of 10".
        var deleted = 0
        try {
            fileIds.forEach { fileId ->
                repo.deleteFileWithMetadata(fileId)
                deleted++
            }
            // Stats are reset only after every file is gone, so a failure part-way leaves them
            // unchanged while some files are already deleted.
            repo.updateDirectoryStats(directory.id, null, 0L)
        } catch (e: Exception) {
            server.respondError(
                call, HttpStatusCode.InternalServerError,
                "Index clear failed after $deleted of ${fileIds.size} file(s): ${e.message ?: "unknown"}", reqId,
            )
            return
        }

        call.respond(
            buildJsonObject {
                put("id", reqId)
                put("repo", directory.path)
                put("cleared", true)
                put("files_deleted", deleted)
                // Always true, because the directory record is kept and can be re-indexed.
                put("registered", true)
            },
        )
    }
}
