package com.seldaro.ai.engine.gguf

/**
 * Parses the GGUF file header — magic, version, and all metadata key-values —
 * without ever reading tensor data.
 *
 * GGUF v3 and v2 are accepted (same layout); v1 is rejected with
 * [GgufRejectionCode.UNSUPPORTED_VERSION] — a clean refusal, not a surprise.
 *
 * Design rules:
 *  - **Strict and bounded.** Every declared count and length is checked
 *    against [GgufLimits] before anything is allocated from it; a hostile
 *    `kv_count` of 2⁶⁴−1 fails fast instead of looping.
 *  - **Nothing is trusted until checked.** Duplicate keys, wrong value types
 *    for the keys we read, unknown value types, truncation, and internal
 *    lengths that run past the header limit all end as one typed rejection
 *    with the byte offset where the file stopped making sense.
 *  - **Array payloads are skipped, never materialized.** A vocabulary array
 *    is walked element-by-element to find its end.
 *  - **Reading goes through [ByteSource]** with a 64 KB window, so many tiny
 *    metadata reads become a handful of large ones.
 */
object GgufHeaderReader {

    fun read(source: ByteSource, limits: GgufLimits = GgufLimits()): GgufReadResult {
        val cursor = Cursor(source, limits)
        return try {
            GgufReadResult.Parsed(parse(cursor, limits))
        } catch (r: Rejection) {
            // Rejection is itself an Exception, so this catch must come before the general one.
            // Otherwise typed verdicts would become IO_ERROR.
            GgufReadResult.Rejected(r.code, r.message ?: r.code.wire, r.offset)
        } catch (e: Exception) {
            // pos advances only after a successful read, so the offset is where the failing read
            // began.
            GgufReadResult.Rejected(
                GgufRejectionCode.IO_ERROR,
                "Could not read the file: ${e.message ?: e::class.simpleName}",
                cursor.pos,
            )
        }
    }

    // --- internals ---------------------------------------------------------

    /** A "this is not a loadable GGUF" verdict with the offset that proves it. */
    private class Rejection(
        val code: GgufRejectionCode,
        message: String,
        val offset: Long,
    ) : Exception(message)

    private val MAGIC = byteArrayOf('G'.code.toByte(), 'G'.code.toByte(), 'U'.code.toByte(), 'F'.code.toByte())

    /**
     * The keys whose values the header answers for. Everything else is
     * skipped in place.
     */
    private val STRING_KEYS = setOf(
        "general.architecture",
        "general.type",
        "general.license",
        "general.name",
        "tokenizer.chat_template",
        "adapter.type",
    )
    private val INT_KEYS = setOf(
        "general.file_type",
        "tokenizer.ggml.eos_token_id",
        "split.count",
        "split.no",
    )
    private const val BASE_MODEL_PREFIX = "general.base_model."
    private const val CONTEXT_LENGTH_SUFFIX = ".context_length"

    // GGML metadata value-type codes.
    private const val T_UINT8 = 0L
    private const val T_INT8 = 1L
    private const val T_UINT16 = 2L
    private const val T_INT16 = 3L
    private const val T_UINT32 = 4L
    private const val T_INT32 = 5L
    private const val T_FLOAT32 = 6L
    private const val T_BOOL = 7L
    private const val T_STRING = 8L
    private const val T_ARRAY = 9L
    private const val T_UINT64 = 10L
    private const val T_INT64 = 11L
    private const val T_FLOAT64 = 12L

    /** Largest accepted GGML tensor type id; anything past this is corrupt. */
    private const val MAX_GGML_TYPE = 1023L

    private fun parse(c: Cursor, limits: GgufLimits): GgufHeader {
        // --- magic + version -------------------------------------------------
        if (c.src.size < MAGIC.size) {
            throw Rejection(
                GgufRejectionCode.NOT_GGUF,
                "The file is ${c.src.size} bytes — too short to be GGUF.",
                0,
            )
        }
        val magic = c.bytes(MAGIC.size.toLong())
        if (!magic.contentEquals(MAGIC)) {
            throw Rejection(GgufRejectionCode.NOT_GGUF, "Not a GGUF file: it does not start with the 'GGUF' magic bytes.", 0)
        }
        val versionOffset = c.pos
        val version = c.u32()
        when {
            version == 2L || version == 3L -> Unit
            version == 1L -> throw Rejection(
                GgufRejectionCode.UNSUPPORTED_VERSION,
                "GGUF v1 predates the format current llama.cpp loads; re-convert the model.",
                versionOffset,
            )
            // A little-endian read of a big-endian version 2 or 3 yields these values. For
            // example, bytes 00 00 00 02 read as 0x02000000. That lets such files get their own
            // message instead of "unsupported version".
            version == BIG_ENDIAN_V2 || version == BIG_ENDIAN_V3 -> throw Rejection(
                GgufRejectionCode.UNSUPPORTED_VERSION,
                "This is a big-endian GGUF; only little-endian files are supported.",
                versionOffset,
            )
            else -> throw Rejection(
                GgufRejectionCode.UNSUPPORTED_VERSION,
                "Unsupported GGUF version $version (supported: 2, 3).",
                versionOffset,
            )
        }

        // --- counts (u64) -------------------------------------------------------
        val tensorCountOffset = c.pos
        val tensorCount = c.u64()
        // u64 returns a signed Long, so a declared count of 2^63 or more arrives negative. The `<
        // 0` test rejects it, and unsignedText prints the real unsigned value.
        if (tensorCount < 0 || tensorCount > limits.maxTensorCount) {
            throw Rejection(
                GgufRejectionCode.TENSOR_COUNT_TOO_LARGE,
                "The header declares ${unsignedText(tensorCount)} tensors; the limit is ${limits.maxTensorCount}.",
                tensorCountOffset,
            )
        }
        val kvCountOffset = c.pos
        val kvCount = c.u64()
        if (kvCount < 0 || kvCount > limits.maxKvCount) {
            throw Rejection(
                GgufRejectionCode.KV_COUNT_TOO_LARGE,
                "The header declares ${unsignedText(kvCount)} metadata keys; the limit is ${limits.maxKvCount}.",
                kvCountOffset,
            )
        }

        // --- metadata key-values ----------------------------------------------
        val acc = Accumulator()
        val seen = HashSet<String>()
        for (i in 0 until kvCount) {
            val keyOffset = c.pos
            val key = c.string(limits.maxKeyBytes, "metadata key")
            // Duplicates are rejected before the value is read, so the rejection offset points at
            // the repeated key.
            if (!seen.add(key)) {
                throw Rejection(GgufRejectionCode.MALFORMED, "Duplicate metadata key '$key'.", keyOffset)
            }
            val typeOffset = c.pos
            val type = c.u32()
            readValue(c, key, type, typeOffset, acc)
        }

        // --- tensor infos (descriptors only — no data) --------------------------
        var parameterCount = 0L
        for (i in 0 until tensorCount) {
            val tensorOffset = c.pos
            c.skipString(limits.maxKeyBytes, "tensor name")
            val dims = c.u32()
            if (dims < 1 || dims > 4) {
                throw Rejection(
                    GgufRejectionCode.MALFORMED,
                    "Tensor #$i declares $dims dimensions (valid: 1..4).",
                    tensorOffset,
                )
            }
            var elements = 1L
            repeat(dims.toInt()) {
                val dim = c.u64()
                // Dimensions of 2^63 or more read as negative Longs.
                if (dim < 0) {
                    throw Rejection(GgufRejectionCode.MALFORMED, "Tensor #$i has a negative dimension.", tensorOffset)
                }
                // A zero dimension makes the tensor's element count 0, and it stays 0 for the
                // remaining dimensions.
                elements = multiplyExact(elements, dim) ?: throw Rejection(
                    GgufRejectionCode.MALFORMED, "Tensor #$i's size overflows.", tensorOffset)
            }
            val ggmlType = c.u32()
            if (ggmlType > MAX_GGML_TYPE) {
                throw Rejection(GgufRejectionCode.MALFORMED, "Tensor #$i has an invalid element type $ggmlType.", tensorOffset)
            }
            // Read only to advance past the field; its value is not used.
            c.u64() // offset within the data section — irrelevant to the head
            parameterCount = addExact(parameterCount, elements) ?: throw Rejection(
                GgufRejectionCode.MALFORMED, "The total parameter count overflows.", tensorOffset)
        }

        val arch = acc.architecture
        // headerSize is the offset just past the last tensor descriptor.
        return GgufHeader(
            version = version.toInt(),
            tensorCount = tensorCount,
            kvCount = kvCount,
            architecture = arch,
            type = acc.type,
            fileType = acc.fileType,
            contextLength = arch?.let { acc.contextLengths[it] },
            chatTemplate = acc.chatTemplate,
            eosTokenId = acc.eosTokenId,
            splitCount = acc.splitCount?.toInt(),
            splitNo = acc.splitNo?.toInt(),
            baseModels = acc.baseModels.toMap(),
            license = acc.license,
            name = acc.name,
            adapterType = acc.adapterType,
            parameterCount = parameterCount,
            headerSize = c.pos,
        )
    }

    /** Reads one metadata value: captured into [acc] if it answers a field, skipped otherwise. */
    private fun readValue(c: Cursor, key: String, type: Long, typeOffset: Long, acc: Accumulator) {
        // Arrays are skipped before the wants check, so a wanted key stored as an array never
        // reaches accept and its field stays null.
        if (type == T_ARRAY) {
            skipArray(c, key, typeOffset)
            return
        }
        if (!acc.wants(key)) {
            skipScalar(c, key, type, typeOffset)
            return
        }
        // Captured scalars always materialize, whatever the key names.
        val value: Any = when (type) {
            T_UINT8 -> c.u8()
            // toByte sign-extends, so 0xFF becomes -1. INT16 and INT32 below work the same way at
            // their widths.
            T_INT8 -> c.u8().toByte().toLong()
            T_UINT16 -> c.u16()
            T_INT16 -> c.u16().toShort().toLong()
            T_UINT32 -> c.u32()
            T_INT32 -> c.u32().toInt().toLong()
            // UINT64 values of 2^63 or more are stored as negative Longs.
            T_UINT64, T_INT64 -> c.u64()
            // Floats become Doubles, so an integer key given a float type fails the Long check in
            // accept.
            T_FLOAT32 -> Float.fromBits(c.u32().toInt()).toDouble()
            T_FLOAT64 -> Double.fromBits(c.u64())
            T_BOOL -> c.u8() != 0L
            T_STRING -> c.string(c.limits.maxStringBytes, "value of '$key'")
            else -> throw unknownType(key, type, typeOffset)
        }
        acc.accept(key, value, typeOffset)
    }

    /** Skips a value we don't need without allocating it. */
    private fun skipScalar(c: Cursor, key: String, type: Long, typeOffset: Long) {
        if (type == T_STRING) {
            c.skipString(c.limits.maxStringBytes, "value of '$key'")
            return
        }
        // Unknown types are rejected even for unwanted keys, because their width is unknown and
        // the cursor could not find the next key.
        val size = fixedWidth(type) ?: throw unknownType(key, type, typeOffset)
        c.skip(size)
    }

    /** Walks an array value element by element to find its end; nothing is stored. */
    private fun skipArray(c: Cursor, key: String, typeOffset: Long) {
        val elementType = c.u32()
        val countOffset = c.pos
        val count = c.u64()
        // The element type and count are read first, but a nested array is reported at the array's
        // type offset.
        if (elementType == T_ARRAY) {
            throw Rejection(GgufRejectionCode.MALFORMED, "Array '$key' nests arrays, which GGUF does not allow.", typeOffset)
        }
        // The budget is measured from just after the count field, so it covers only the bytes
        // still allowed after this array's prefix.
        val remaining = c.limits.maxHeaderBytes - c.pos
        if (elementType == T_STRING) {
            // Lazy budget check: every string costs at least its 8-byte length
            // prefix, so an absurd count fails here instead of looping 2^60 times.
            if (count < 0 || count > remaining / 8) {
                throw headerTooLarge("Array '$key' declares ${unsignedText(count)} strings", countOffset, c)
            }
            for (i in 0 until count) {
                c.skipString(c.limits.maxStringBytes, "element of '$key'")
            }
        } else {
            val elementWidth = fixedWidth(elementType) ?: throw unknownType(key, elementType, typeOffset)
            // Comparing count with remaining / elementWidth keeps count * elementWidth from
            // overflowing in the skip below. For example, 2^61 eight-byte elements would wrap past
            // Long.MAX_VALUE.
            if (count < 0 || count > remaining / elementWidth) {
                throw headerTooLarge("Array '$key' declares ${unsignedText(count)} elements", countOffset, c)
            }
            c.skip(count * elementWidth)
        }
    }

    /** The byte width of a fixed-size (non-string, non-array) value type, or null if unknown. */
    private fun fixedWidth(type: Long): Long? = when (type) {
        T_UINT8, T_INT8, T_BOOL -> 1L
        T_UINT16, T_INT16 -> 2L
        T_UINT32, T_INT32, T_FLOAT32 -> 4L
        T_UINT64, T_INT64, T_FLOAT64 -> 8L
        else -> null
    }

    private fun unknownType(key: String, type: Long, offset: Long): Rejection {
        return Rejection(GgufRejectionCode.MALFORMED, "Key '$key' has an unknown value type $type.", offset)
    }

    private fun headerTooLarge(what: String, offset: Long, c: Cursor): Rejection {
        return Rejection(
            GgufRejectionCode.HEADER_TOO_LARGE,
            "$what — more than the ${c.limits.maxHeaderBytes}-byte header limit could hold.",
            offset,
        )
    }

    /** Formats a raw u64 field as its unsigned decimal value. */
    private fun unsignedText(value: Long): String = value.toULong().toString()

    private fun multiplyExact(a: Long, b: Long): Long? {
        // Returning early on zero also prevents the division by zero below. Both operands here are
        // non-negative, so only upward overflow is possible.
        if (a == 0L || b == 0L) return 0L
        // For example, with b = 2^32, any a above 2^31 - 1 would overflow, so null is returned.
        if (a > Long.MAX_VALUE / b) return null
        return a * b
    }

    private fun addExact(a: Long, b: Long): Long? {
        // Inputs are non-negative element counts, so only overflow past Long.MAX_VALUE needs
        // checking.
        if (a > Long.MAX_VALUE - b) return null
        return a + b
    }

    private const val BIG_ENDIAN_V2 = 0x02000000L
    private const val BIG_ENDIAN_V3 = 0x03000000L

    /** Collects the values of the wanted metadata keys. */
    private class Accumulator {
        var architecture: String? = null
        var type: String? = null
        var fileType: Long? = null
        var chatTemplate: String? = null
        var eosTokenId: Long? = null
        var splitCount: Long? = null
        var splitNo: Long? = null
        /**
         * Keeps base-model entries in file order.
         */
        val baseModels = LinkedHashMap<String, String>()
        val contextLengths = HashMap<String, Long>()
        var license: String? = null
        var name: String? = null
        var adapterType: String? = null

        fun wants(key: String): Boolean = when {
            key in STRING_KEYS -> true
            key in INT_KEYS -> true
            key.startsWith(BASE_MODEL_PREFIX) -> true
            key.endsWith(CONTEXT_LENGTH_SUFFIX) -> true
            else -> false
        }

        fun accept(key: String, value: Any, offset: Long) {
            when {
                // String keys are tested before the prefix and suffix rules, in the same order as
                // wants.
                key in STRING_KEYS -> {
                    val s = value as? String
                        ?: throw typeMismatch(key, "a string", offset)
                    when (key) {
                        "general.architecture" -> architecture = s
                        "general.type" -> type = s
                        "general.license" -> license = s
                        "general.name" -> name = s
                        "tokenizer.chat_template" -> chatTemplate = s
                        "adapter.type" -> adapterType = s
                    }
                }
                key in INT_KEYS -> {
                    val l = value as? Long
                        ?: throw typeMismatch(key, "an integer", offset)
                    when (key) {
                        "general.file_type" -> fileType = l
                        "tokenizer.ggml.eos_token_id" -> eosTokenId = l
                        "split.count" -> splitCount = l
                        "split.no" -> splitNo = l
                    }
                }
                // Any scalar type is accepted and stringified; for example, a Long 7 becomes "7".
                // The key "general.base_model.count" is stored under "count".
                key.startsWith(BASE_MODEL_PREFIX) ->
                    baseModels[key.removePrefix(BASE_MODEL_PREFIX)] = value.toString()
                // For example, "llama.context_length" is stored under "llama".
                key.endsWith(CONTEXT_LENGTH_SUFFIX) -> {
                    val l = value as? Long
                        ?: throw typeMismatch(key, "an integer", offset)
                    contextLengths[key.removeSuffix(CONTEXT_LENGTH_SUFFIX)] = l
                }
            }
        }

        private fun typeMismatch(key: String, expected: String, offset: Long): Rejection {
            return Rejection(GgufRejectionCode.MALFORMED, "Key '$key' must be $expected.", offset)
        }
    }

    /**
     * A buffered cursor over a [ByteSource]. A 64 KB window replaces a source
     * read per integer.
     */
    private class Cursor(val src: ByteSource, val limits: GgufLimits) {
        var pos = 0L
            private set

        private val window = ByteArray(WINDOW_BYTES)
        private var windowStart = 0L
        /** Valid bytes in [window] starting at [windowStart]. */
        private var windowLength = 0

        fun u8(): Long = window[take(1)].toLong() and 0xFF
        fun u16(): Long = le(take(2), 2)
        fun u32(): Long = le(take(4), 4)
        fun u64(): Long = le(take(8), 8)

        fun bytes(n: Long): ByteArray {
            ensureAvailable(n)
            val out = ByteArray(n.toInt())
            var copied = 0
            while (copied < out.size) {
                // Copies go through the window in chunks no larger than it, because take can only
                // position that many bytes at once.
                val chunk = minOf(WINDOW_BYTES, out.size - copied)
                val start = take(chunk)
                window.copyInto(out, copied, start, start + chunk)
                copied += chunk
            }
            return out
        }

        /**
         * Only pos moves here. The next take sees pos outside the window and refills from the new
         * position.
         */
        fun skip(n: Long) {
            ensureAvailable(n)
            pos += n
        }

        /** Reads a GGUF string (u64 length prefix + UTF-8 bytes). */
        fun string(max: Long, what: String): String {
            val length = stringLength(max, what)
            // decodeToString replaces malformed UTF-8 with U+FFFD rather than failing.
            return bytes(length).decodeToString()
        }

        fun skipString(max: Long, what: String) {
            val length = stringLength(max, what)
            skip(length)
        }

        private fun stringLength(max: Long, what: String): Long {
            val at = pos
            val declared = u64()
            if (declared < 0 || declared > max) {
                throw Rejection(
                    GgufRejectionCode.STRING_TOO_LONG,
                    "The $what is ${unsignedText(declared)} bytes long; the limit is $max.",
                    at,
                )
            }
            return declared
        }

        private fun ensureAvailable(n: Long) {
            // Written as n > max - pos rather than pos + n > max, so a huge n cannot overflow. The
            // header limit is checked before the file size, so an oversize request reports
            // HEADER_TOO_LARGE even when the file is also too short.
            if (n < 0 || n > limits.maxHeaderBytes - pos) {
                throw Rejection(
                    GgufRejectionCode.HEADER_TOO_LARGE,
                    "The header runs past the ${limits.maxHeaderBytes}-byte limit.",
                    pos,
                )
            }
            if (pos + n > src.size) {
                throw Rejection(
                    GgufRejectionCode.TRUNCATED,
                    "The file ends inside its header (needed ${pos + n} bytes, it has ${src.size}).",
                    pos,
                )
            }
        }

        /** Positions the window over [n] bytes at [pos] and advances; returns the index. */
        private fun take(n: Int): Int {
            ensureAvailable(n.toLong())
            // Cached bytes are reused only if all n bytes lie inside the current window. A value
            // straddling the window end forces a refill that starts at pos.
            val inWindow = pos >= windowStart && pos + n <= windowStart + windowLength
            if (!inWindow) refill(n)
            val index = (pos - windowStart).toInt()
            pos += n
            return index
        }

        private fun refill(atLeast: Int) {
            // The previous window is discarded. Bytes before pos are never re-read.
            windowStart = pos
            windowLength = 0
            // Callers take at most WINDOW_BYTES, and ensureAvailable already proved pos + n fits
            // in the file. So want is at least atLeast unless the source returns fewer bytes than
            // its size claims.
            val want = minOf(WINDOW_BYTES.toLong(), src.size - pos).toInt()
            while (windowLength < want) {
                val read = src.read(pos + windowLength, window, windowLength, want - windowLength)
                // A read that returns 0 or less stops filling. The atLeast check below then turns
                // the short window into TRUNCATED instead of looping.
                if (read <= 0) break
                windowLength += read
            }
            if (windowLength < atLeast) {
                throw Rejection(GgufRejectionCode.TRUNCATED, "The file ended early while reading its header.", pos)
            }
        }

        /**
         * Bytes are combined from the highest index down, which gives little-endian order. For
         * example, 03 00 00 00 becomes 3.
         */
        private fun le(index: Int, width: Int): Long {
            var value = 0L
            for (i in width - 1 downTo 0) {
                value = (value shl 8) or (window[index + i].toLong() and 0xFF)
            }
            return value
        }

        companion object {
            const val WINDOW_BYTES = 64 * 1024
        }
    }
}
