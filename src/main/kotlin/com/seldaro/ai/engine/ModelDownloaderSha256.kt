/*
 * Computes a file's SHA-256 by streaming it through a reusable buffer, so memory stays fixed
 * however large the model file is.
 */
package com.seldaro.ai.engine

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope

/** Streaming SHA-256 of [file] as a 64-char lowercase hex string. */
internal class ModelDownloaderSha256(private val file: File) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        FileInputStream(file).use { input ->
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                // Only the first bytesRead bytes are hashed, because the final read usually fills
                // the buffer only partly.
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        // Each of the 32 digest bytes becomes two hex digits, so the result is 64 characters; %02x
        // keeps leading zeros, e.g. byte 0x0a gives "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
