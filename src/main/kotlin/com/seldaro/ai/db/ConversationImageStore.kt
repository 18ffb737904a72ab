package com.seldaro.ai.db

import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock

/**
 * Private to this file, so other files can declare their own TAG without clashing.
 */
private const val TAG = "ConversationImageStore"

/**
 * Persists and restores the image attachments of chat turns.
 *
 * Each image's base64 payload is written to a sidecar `.b64` file next to the database
 * (see [ConversationImageStore.persist]) and only a metadata row pointing at that file is
 * recorded; when the sidecar can't be written or confirmed, the payload is kept inline in
 * the row instead. [loadForConversation] reassembles the images per message. All operations
 * are best-effort: failures are logged and degrade to a skipped image, an empty map or a
 * null payload rather than being thrown to the caller.
 */
class ConversationImageStore(
    private val repository: AppDataRepository,
    private val fileSystem: FileSystem,
    /** The database file path; sidecar image files are written beside it. */
    private val databasePath: String,
) {
    /**
     * Split every payload-carrying image of [images] (for [messageId] in [conversationId])
     * out to its own storage and record its metadata with its position in the list.
     *
     * The row references the sidecar file when it was written and found to exist; otherwise
     * the payload is stored inline. Best-effort: a failed insert is logged and skipped so the
     * caller's message save is never blocked.
     */
    suspend fun persist(conversationId: String, messageId: String, images: List<MessageImage>) {
        // Position is the index in the full list, so skipped images leave gaps: for [no payload,
        // X], X is stored at position 1.
        images.forEachIndexed { position, image ->
            val base64 = image.base64 ?: return@forEachIndexed
            val filePath = imageFilePath(image.id)
            // Only point at the sidecar when it demonstrably landed; otherwise keep the payload inline.
            val spilled = writeSidecar(filePath, base64)
            try {
                // A non-positive byteSize is replaced by the size decoded from the base64 payload.
                val record = MessageImageRecord(
                    id = image.id,
                    messageId = messageId,
                    conversationId = conversationId,
                    ordinal = position.toLong(),
                    mediaType = image.mediaType,
                    byteSize = if (image.byteSize > 0) image.byteSize else MessageImage.decodedSize(base64),
                    base64 = if (spilled) null else base64,
                    filePath = if (spilled) filePath else null,
                    createdAt = Clock.System.now().toEpochMilliseconds(),
                )
                // If this insert fails after the sidecar was written, the file remains on disk
                // with no row pointing at it.
                repository.insertMessageImage(record)
            } catch (t: Throwable) {
                Logger.w(TAG, "persisting image ${image.id} failed", t)
            }
        }
    }

    /** For each message id of a conversation, the images it had. */
    suspend fun loadForConversation(conversationId: String): Map<String, List<MessageImage>> =
        try {
            // Messages without image rows are absent from the map, and each list keeps the order
            // the repository returned.
            repository.listMessageImagesForConversation(conversationId)
                .groupBy({ it.messageId }, { MessageImage(it.id, it.mediaType, it.base64, it.filePath, it.byteSize) })
        } catch (t: Throwable) {
            // A failed lookup is logged and yields no images.
            Logger.w(TAG, "loading images for $conversationId failed", t)
            emptyMap()
        }

    /** Resolve the runtime payload for one [image], pulling it back from a sidecar file when needed. */
    suspend fun loadPayload(image: MessageImage): String? {
        // An inline payload takes precedence over any sidecar path.
        image.base64?.let { return it }
        // An image with neither an inline payload nor a path has nothing to load.
        val path = image.filePath ?: return null
        // A failed read, or a sidecar that went blank, both yield null.
        return try {
            fileSystem.readFile(path)
        } catch (t: Throwable) {
            Logger.w(TAG, "reading image sidecar $path failed", t)
            null
        }?.takeIf { it.isNotBlank() }
    }

    /**
     * Delete every sidecar image file belonging to [conversationId] and then its image rows.
     * Best-effort: a failure is logged and skipped, leaving an orphan file rather than failing
     * the delete.
     */
    suspend fun deleteForConversation(conversationId: String) {
        // Paths are read before the rows are deleted, because the rows are the only record of
        // where the sidecars live.
        val paths = try {
            repository.messageImagePathsForConversation(conversationId)
        } catch (t: Throwable) {
            Logger.w(TAG, "listing image sidecars for $conversationId failed", t)
            // With no paths listed, no files are removed but the rows below are still deleted, so
            // any sidecars are left orphaned.
            emptyList()
        }
        for (path in paths) {
            // A single sidecar failing to delete must not stop the rest from being cleaned up.
            try {
                fileSystem.deleteFile(path)
            } catch (t: Throwable) {
                Logger.w(TAG, "deleting image sidecar $path failed", t)
            }
        }
        // The metadata rows are removed even when some sidecar files could not be deleted.
        try {
            repository.deleteMessageImagesForConversation(conversationId)
        } catch (t: Throwable) {
            Logger.w(TAG, "deleting image rows for $conversationId failed", t)
        }
    }

    /**
     * Write the image payload to its sidecar file and report whether it demonstrably landed —
     * true only when the write succeeded without throwing *and* the file then exists.
     */
    private suspend fun writeSidecar(filePath: String, base64: String): Boolean {
        val written = try {
            fileSystem.writeFile(filePath, base64)
            true
        } catch (t: Throwable) {
            Logger.w(TAG, "image spill to $filePath failed", t)
            false
        }
        if (!written) return false
        return try {
            fileSystem.fileExists(filePath) == true
        } catch (t: Throwable) {
            // Can't confirm the file landed → don't reference it; store the payload inline.
            false
        }
    }

    /**
     * The sidecar image file path for [id], in the same directory as the database, with the
     * id stripped to filesystem-safe chars. If no parent directory can be derived from the
     * database path, returns the bare file name.
     */
    internal fun imageFilePath(id: String): String {
        val dbPath = databasePath
        val lastSep = maxOf(dbPath.lastIndexOf('/'), dbPath.lastIndexOf('\\'))
        // Ids that differ only in stripped characters, such as "a.b" and "ab", map to the same
        // sidecar file.
        val safeId = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val fileName = "chat-image-$safeId.b64"
        // A separator at index 0 counts as no directory, so both "app.db" and "/app.db" yield the
        // bare file name; "/data/app.db" with id "ab" gives "/data/chat-image-ab.b64", always
        // joined with '/'.
        return if (lastSep <= 0) fileName else dbPath.substring(0, lastSep) + "/" + fileName
    }

    private companion object {
        private const val TAG = "ConversationImageStore"
    }
}
