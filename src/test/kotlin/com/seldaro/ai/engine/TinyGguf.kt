package com.seldaro.ai.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A header-only GGUF v3 file: two metadata keys and no tensors. */
fun tinyGguf(magic: String = "GGUF", arch: String = "llama"): ByteArray {
    val buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
    fun str(s: String) = s.encodeToByteArray().let { buf.putLong(it.size.toLong()); buf.put(it) }
    buf.put(magic.encodeToByteArray()).putInt(3).putLong(0).putLong(2)
    str("general.architecture"); buf.putInt(8); str(arch)
    str("$arch.context_length"); buf.putInt(4); buf.putInt(2048)
    return buf.array().copyOf(buf.position())
}
