/*
 * Builds and checks job ids that join a UTC date to a six-character random suffix drawn from a
 * 32-character alphabet.
 */
package com.seldaro.ai.training.controller

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** jobIds are `YYYYMMDD-<6 chars from a-z2-7>`. */
object JobIds {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
    private const val SUFFIX_LENGTH = 6
    /**
     * Fixing the zone to UTC keeps the date part the same on every host.
     */
    private val DATE = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)
    val PATTERN = Regex("^[0-9]{8}-[a-z2-7]{6}$")
    private val secureRandom = SecureRandom()

    fun generate(nowMillis: Long, nextInt: (Int) -> Int = { secureRandom.nextInt(it) }): String {
        // nextInt(bound) must return a value in 0 until bound; for example, nowMillis 0 gives the
        // prefix 19700101-.
        val suffix = CharArray(SUFFIX_LENGTH) { ALPHABET[nextInt(ALPHABET.length)] }
        return "${DATE.format(Instant.ofEpochMilli(nowMillis))}-${String(suffix)}"
    }

    fun isValid(id: String): Boolean = PATTERN.matches(id)
}
