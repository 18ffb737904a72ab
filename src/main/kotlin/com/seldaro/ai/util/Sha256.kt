package com.seldaro.ai.util

import java.security.MessageDigest

/** Lower-case hex SHA-256 of [bytes]. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Lower-case hex SHA-256 of [text]'s UTF-8 bytes. */
fun sha256Hex(text: String): String = sha256Hex(text.encodeToByteArray())

/** Lower-case hex SHA-256 of this string's UTF-8 bytes. */
@JvmName("sha256HexOf")
fun String.sha256Hex(): String = sha256Hex(this)
