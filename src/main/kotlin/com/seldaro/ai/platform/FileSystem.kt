package com.seldaro.ai.platform

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction for platform-specific file system operations.
 */
interface FileSystem {

    /**
     * Read the full contents of a text file at the given path.
     * Returns null if the file cannot be read.
     */
    suspend fun readFile(path: String): String?

    /**
     * Read raw bytes of a file.
     * Default implementation delegates to readFile for text-only platforms.
     */
    suspend fun readFileBytes(path: String): ByteArray? = readFile(path)?.encodeToByteArray()

    /**
     * Write text content to a file.
     */
    suspend fun writeFile(path: String, content: String)

    /**
     * Delete a file. Default returns false.
     */
    suspend fun deleteFile(path: String): Boolean = false

    /**
     * Create a directory tree at the given path (like mkdir -p).
     * Default returns false.
     */
    suspend fun createDirectories(path: String): Boolean = false

    /**
     * List immediate children of a directory.
     */
    suspend fun listDirectory(path: String): List<FileEntry>?

    /**
     * Check whether a file or directory exists at the given path.
     */
    suspend fun fileExists(path: String): Boolean?

    /**
     * Get the size in bytes of a file without reading it.
     */
    suspend fun fileSize(path: String): Long?

    /**
     * Get the last modified timestamp of a file.
     */
    suspend fun lastModified(path: String): Long?

    /**
     * Recursively walk a directory, returning all matching entries.
     *
     * @param rootPath The directory to walk.
     * @param ignoredDirs Directories to skip.
     * @param supportedExtensions Only include files with these extensions.
     */
    suspend fun walkDirectory(
        rootPath: String,
        ignoredDirs: Set<String>,
        supportedExtensions: Set<String>
    ): List<FileEntry>?

    /**
     * Resolve the canonical form of [path].
     *
     * Default is a no-op identity.
     */
    suspend fun realPath(path: String): String? = path

    /**
     * Create a persistent bookmark for the given directory path.
     * Returns the bookmark data bytes, or null if bookmarks are not supported.
     */
    fun createBookmark(path: String): ByteArray?

    /**
     * Resolve a previously saved bookmark back to a path.
     */
    fun resolveBookmark(bookmark: ByteArray?): BookmarkResolution?

    /**
     * Open a native directory picker dialog.
     * Returns the selected path, or null if the user cancelled.
     */
    suspend fun pickDirectory(): String?

    /**
     * Open a native directory picker dialog with a custom title.
     * Default delegates to [pickDirectory]; override for platform-specific titles.
     */
    suspend fun pickDirectory(title: String): String? = pickDirectory()

    /**
     * Open a native file picker, optionally filtered to the given extensions.
     * Returns the chosen file's path, or null. Default returns null.
     */
    suspend fun pickFile(title: String, extensions: List<String> = emptyList()): String? = null

    /**
     * Read the file as a [Flow] of [chunkBytes]-byte chunks, or null if
     * streaming is not supported. Default returns null.
     */
    fun readFileChunks(
        path: String,
        chunkBytes: Int = DEFAULT_CHUNK_BYTES,
    ): Flow<ByteArray>? = null

    /**
     * Report whether a host process environment variable is set.
     * Default `false`.
     */
    fun hasEnvironmentVariable(name: String): Boolean = false

    /** Default for the streaming read chunk size (1 MiB). */
    companion object {
        /**
         * 1024 * 1024 = 1,048,576 bytes; readFileChunks uses it only when the caller omits
         * chunkBytes.
         */
        const val DEFAULT_CHUNK_BYTES = 1024 * 1024
    }
}
