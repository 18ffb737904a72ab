package com.seldaro.ai.server

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.IndexedDirectory
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

class LocalApiServer {
    private val json = Json

    /**
     * Parse a request body as a JSON object, consuming it as **raw text** so a
     * malformed body is reported as a tidy `400 Bad Request` error rather than
     * Ktor's own opaque content-negotiation refusal. Returns null after
     * responding on failure.
     */
    private suspend fun ApplicationCall.receiveJsonObject(requestId: String): JsonObject? {
        val text = try {
            // Falls back to UTF-8 when the Content-Type names no charset.
            val cs = request.contentCharset() ?: Charsets.UTF_8
            receive<ByteReadChannel>().readRemaining().readText(cs)
        } catch (_: Exception) {
            respondError(HttpStatusCode.BadRequest, "Invalid request body", requestId)
            return null
        }
        return try {
            // A valid array or primitive body throws at .jsonObject and also gets the 400 below.
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            respondError(HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", requestId)
            null
        }
    }

    /** Snapshot of how much a directory is indexed. */
    private suspend fun describeIndexState(repo: AppDataRepository, directory: IndexedDirectory): IndexState {
        val files = repo.countFilesForDirectory(directory.id)
        val symbols = repo.symbolCountForDirectory(directory.id)
        // A failed embedding lookup counts as no embeddings so the snapshot is still returned;
        // count failures still propagate.
        val hasEmbeddings = try {
            repo.embeddingHashesForDirectory(directory.id).isNotEmpty()
        } catch (e: Exception) {
            false
        }
        return IndexState(files, symbols, hasEmbeddings)
    }

    /** Length-safe, constant-time string comparison. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // OR-accumulating the XOR of each char pair means the loop never exits early, and any
        // mismatch leaves a nonzero bit ('a' 97 xor 'b' 98 = 3).
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}
