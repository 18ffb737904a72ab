package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A short hex digest of the arguments: entries sorted by key, each rendered as
 * key=length:hash of its JSON text, joined with '&' and hashed.
 */
fun argDigest(arguments: JsonObject): String {
    // Sorting by key makes the digest ignore argument order.
    val canonical = arguments.entries
        .sortedBy { it.key }
        .joinToString("&") { (k, v: JsonElement) -> "$k=${v.toString().let { s -> "${s.length}:${s.hashCode()}" }}" }
    // toUInt keeps the hash unsigned: -1 becomes ffffffff.
    return canonical.hashCode().toUInt().toString(16).padStart(8, '0')
}
