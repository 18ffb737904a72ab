@file:JvmName("McpClientCredentialKt")

package com.seldaro.ai.agent

import com.seldaro.ai.platform.secureRandomBytes

/**
 * Constant-time string equality: compares every position up to the longer
 * length, XOR-ing the full [Char.code], so the running time does not depend
 * on where the strings first differ.
 */
internal fun constantTimeEquals(a: String, b: String): Boolean {
    // Seeding with the length difference keeps strings of different lengths unequal even where the
    // zero padding would match, e.g. "a" against "a" followed by NUL.
    var diff = a.length xor b.length
    val len = maxOf(a.length, b.length)
    for (i in 0 until len) {
        val ca = if (i < a.length) a[i].code else 0
        val cb = if (i < b.length) b[i].code else 0
        diff = diff or (ca xor cb)
    }
    return diff == 0
}

private const val SECRET_ALPHABET =
    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * Draws bytes from the platform CSPRNG ([secureRandomBytes]) and maps them
 * onto [SECRET_ALPHABET]. Rejection-samples any byte `>= 256 - (256 % 62)` =
 * 248 so every alphabet character has exactly-equal probability — no modulo
 * bias. Keeps drawing fresh `n`-byte batches until `n` accepted characters
 * accumulate.
 */
private fun secureAlphabet(n: Int): String {
    val out = StringBuilder(n)
    // 256 % 62 is 8, so bytes 248 to 255 are rejected.
    val limit = 256 - (256 % SECRET_ALPHABET.length) // 248
    while (out.length < n) {
        // Rejected bytes can leave a batch short, so another batch is drawn.
        for (b in secureRandomBytes(n)) {
            val v = b.toInt() and 0xFF
            if (v < limit) {
                // The values 0 to 247 map onto each of the 62 characters exactly four times.
                out.append(SECRET_ALPHABET[v % SECRET_ALPHABET.length])
                if (out.length == n) break
            }
        }
    }
    return out.toString()
}

/**
 * Generates a new per-client MCP credential secret: `43` characters drawn
 * uniformly from the 62-character [SECRET_ALPHABET] via the platform CSPRNG,
 * giving roughly 256 bits of entropy.
 */
fun newCredentialSecret(): String = secureAlphabet(43)

/**
 * Generates a new `tokenId`: the `mcpc_` prefix followed by `12` random
 * alphabet characters.
 */
fun newTokenId(): String = "mcpc_${secureAlphabet(12)}"
