package com.seldaro.ai.model

import kotlin.uuid.Uuid

/**
 * Represents an image attached to a chat message.
 */
data class MessageImage(
    val id: String = Uuid.random().toString(),
    val mediaType: String,
    val base64: String? = null,
    val filePath: String? = null,
    val byteSize: Long = 0
) {
    companion object {
        /** Compute approximate decoded byte size from a base64 string. */
        fun decodedSize(base64: String): Long {
            if (base64.isEmpty()) return 0L
            val padding = base64.takeLast(2).count { it == '=' }
            // Each 4 characters encode 3 bytes, minus trailing '=' padding; a 4-character string
            // ending "==" gives 3 - 2 = 1.
            return (base64.length.toLong() / 4) * 3 - padding
        }
    }
}
