// Stand-in for llama.cpp's `llama-quantize` program, which can't be had here. It answers `--version`
// and `--list-devices` as the llama-server stand-in does, and `llama-quantize [options] <in.gguf>
// <out.gguf> <type> [threads]` writes a copy of the input GGUF whose `general.file_type` is the
// requested type. It has no quantization kernels: every tensor keeps the type and data the input
// stores it in.
package com.seldaro.standin.llama

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.system.exitProcess

object LlamaQuantizeStandIn {
    /** llama.cpp's file types by the names llama-quantize takes. */
    private val FILE_TYPES = mapOf("F32" to 0, "F16" to 1, "Q8_0" to 7, "Q4_K_M" to 15, "Q5_K_M" to 17, "Q6_K" to 18, "BF16" to 32)

    @JvmStatic
    fun main(args: Array<String>) {
        if ("--version" in args || "--list-devices" in args) return com.seldaro.standin.llama.main(args)
        val positional = args.filter { !it.startsWith("--") }
        val type = positional.getOrNull(2)?.uppercase()
        val fileType = FILE_TYPES[type]
        if (positional.size < 3 || fileType == null) {
            System.err.println("usage: llama-quantize [--allow-requantize] model-f32.gguf [model-quant.gguf] type [nthreads]; types: ${FILE_TYPES.keys.joinToString()}")
            exitProcess(1)
        }
        // Both the input and the output path must be given here, and a trailing thread count is
        // read but never used. llama-quantize lets the output path be left out and picks a name
        // for it.
        val (input, output) = positional.take(2).map(::File)
        val result = runCatching { output.writeBytes(withFileType(input.readBytes(), fileType)) }
        result.exceptionOrNull()?.let {
            System.err.println("llama_model_quantize: failed to quantize: ${it.message}")
            exitProcess(1)
        }
        println("main: quantizing '${input.path}' to '${output.path}' as $type")
    }

    /** The GGUF [bytes] with `general.file_type` set to [fileType], everything else copied. */
    fun withFileType(bytes: ByteArray, fileType: Int): ByteArray {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 24 && String(bytes, 0, 4) == "GGUF") { "not a GGUF file" }
        buf.position(8)
        val tensors = buf.long
        val kvCount = buf.long
        val kept = mutableListOf<ByteArray>()
        var alignment = 32
        repeat(kvCount.toInt()) {
            val start = buf.position()
            val key = String(ByteArray(buf.long.toInt()).also { buf.get(it) })
            val type = buf.int
            if (key == "general.alignment") alignment = buf.getInt(buf.position())
            skipValue(buf, type)
            if (key != "general.file_type") kept += bytes.copyOfRange(start, buf.position())
        }
        val infoStart = buf.position()
        repeat(tensors.toInt()) {
            skipValue(buf, 8)
            val dims = buf.int
            buf.position(buf.position() + 8 * dims + 12)
        }
        val infoEnd = buf.position()
        val dataStart = (infoEnd + alignment - 1) / alignment * alignment
        val key = "general.file_type".encodeToByteArray()
        val fileTypeKv = ByteBuffer.allocate(8 + key.size + 8).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(key.size.toLong()).put(key).putInt(4).putInt(fileType).array()
        val head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .put(bytes, 0, 8).putLong(tensors).putLong(kept.size + 1L).array()
        val meta = head + kept.fold(ByteArray(0)) { acc, kv -> acc + kv } + fileTypeKv + bytes.copyOfRange(infoStart, infoEnd)
        return meta + ByteArray((alignment - meta.size % alignment) % alignment) + bytes.copyOfRange(dataStart, bytes.size)
    }

    private fun skipValue(buf: ByteBuffer, type: Int) {
        when (type) {
            0, 1, 7 -> buf.position(buf.position() + 1)
            2, 3 -> buf.position(buf.position() + 2)
            4, 5, 6 -> buf.position(buf.position() + 4)
            10, 11, 12 -> buf.position(buf.position() + 8)
            8 -> {
                val length = buf.long.toInt()
                buf.position(buf.position() + length)
            }
            9 -> {
                val itemType = buf.int
                repeat(buf.long.toInt()) { skipValue(buf, itemType) }
            }
            else -> throw IllegalArgumentException("unknown GGUF value type $type")
        }
    }
}
