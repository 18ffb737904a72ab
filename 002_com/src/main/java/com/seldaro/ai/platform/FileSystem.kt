/*
 * Defines the platform file-system contract: suspending operations on string paths, plus
 * synchronous bookmark creation and resolution. The defaults get bytes by UTF-8 encoding the text
 * from readFile, and realPath returns its path unchanged.
 */
package com.seldaro.ai.platform

interface FileSystem {
    suspend fun readFile(path: String): String?

    suspend fun readFileBytes(path: String): ByteArray? =
        readFile(path)?.encodeToByteArray()

    suspend fun writeFile(path: String, content: String)

    /**
     * Default deleteFile and createDirectories do nothing and report false unless an
     * implementation overrides them.
     */
    suspend fun deleteFile(path: String): Boolean = false

    suspend fun createDirectories(path: String): Boolean = false

    suspend fun listDirectory(path: String): List<FileEntry>

    suspend fun fileExists(path: String): Boolean

    suspend fun fileSize(path: String): Long

    suspend fun lastModified(path: String): Long

    suspend fun walkDirectory(
        rootPath: String,
        ignoredDirs: Set<String>,
        supportedExtensions: Set<String>,
    ): List<FileEntry>

    suspend fun realPath(path: String): String = path

    fun resolveBookmark(bookmark: ByteArray?): BookmarkResolution?

    fun createBookmark(path: String): ByteArray?

    suspend fun pickDirectory(): String?
}
