/*
 * Checks that GgufHeaderReader reads a GGUF header through FileByteSource and either parses it or
 * rejects it with a code. Bytes come from tinyGguf, which the tests write to a temporary file and
 * close after each read.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.engine.gguf.GgufHeaderReader
import com.seldaro.ai.engine.gguf.GgufReadResult
import com.seldaro.ai.engine.gguf.GgufRejectionCode
import com.seldaro.ai.engine.registry.FileByteSource
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class GgufHeaderReaderTest {
    @TempDir lateinit var dir: File

    private fun read(bytes: ByteArray) =
        File(dir, "m.gguf").apply { writeBytes(bytes) }.let { f -> FileByteSource(f).use { GgufHeaderReader.read(it) } }

    @Test
    fun readsTheHeaderOfATinyModel() {
        val header = assertIs<GgufReadResult.Parsed>(read(tinyGguf())).header
        assertEquals("llama", header.architecture)
        assertEquals(2048L, header.contextLength)
        assertEquals(3, header.version)
    }

    @Test
    fun refusesABadMagicAndATruncatedHeader() {
        assertEquals(GgufRejectionCode.NOT_GGUF, assertIs<GgufReadResult.Rejected>(read(tinyGguf(magic = "GGML"))).code)
        // Cutting the file to 40 bytes keeps the 24-byte fixed header and the 8-byte key length,
        // but ends partway through the first key. That must be reported as TRUNCATED rather than
        // NOT_GGUF.
        assertEquals(GgufRejectionCode.TRUNCATED, assertIs<GgufReadResult.Rejected>(read(tinyGguf().copyOf(40))).code)
    }
}
