/*
 * Builds an in-memory GGUF v3 file with only a header and metadata, used across the engine tests
 * as a minimal valid model. Parameters vary the magic, the architecture string and an optional
 * general.type key, so tests can produce valid files and files that must be rejected.
 */
package com.seldaro.ai.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A header-only GGUF v3 file: two metadata keys (three with [type] as `general.type`) and no tensors. */
fun tinyGguf(magic: String = "GGUF", arch: String = "llama", type: String? = null): ByteArray {
    // 4096 bytes is ample for these few keys; the array is trimmed to the bytes actually written
    // when returned.
    val buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
    // A GGUF string is an 8-byte length followed by its UTF-8 bytes.
    fun str(s: String) = s.encodeToByteArray().let { buf.putLong(it.size.toLong()); buf.put(it) }
    // The fixed header is 24 bytes: 4 for the magic, 4 for the version, 8 for the tensor count (0)
    // and 8 for the key count, which must match the keys written below.
    buf.put(magic.encodeToByteArray()).putInt(3).putLong(0).putLong(if (type == null) 2L else 3L)
    str("general.architecture"); buf.putInt(8); str(arch)
    if (type != null) { str("general.type"); buf.putInt(8); str(type) }
    // The context length key is named after the architecture, so a different arch changes the key
    // as well. With the defaults the whole file comes to 105 bytes.
    str("$arch.context_length"); buf.putInt(4); buf.putInt(2048)
    return buf.array().copyOf(buf.position())
}
