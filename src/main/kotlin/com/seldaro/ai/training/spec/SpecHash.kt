/*
 * Gives a spec an identity that ignores key order and whitespace, by hashing its canonical JSON
 * text.
 */
package com.seldaro.ai.training.spec

import com.seldaro.ai.util.sha256Hex
import kotlinx.serialization.json.JsonElement

/** The spec's identity: SHA-256 (hex) of its JCS canonical form. */
object SpecHash {
    fun of(spec: JsonElement): String = sha256Hex(Jcs.canonicalize(spec).toByteArray(Charsets.UTF_8))
}
