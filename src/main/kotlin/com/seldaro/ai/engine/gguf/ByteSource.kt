package com.seldaro.ai.engine.gguf

/** Positional read access to the bytes of a model file. */
interface ByteSource {
    /** Total size in bytes. */
    val size: Long

    /** Reads up to [length] bytes at [position] into [dest] from [offset]; -1 past the end. */
    fun read(position: Long, dest: ByteArray, offset: Int, length: Int): Int
}
