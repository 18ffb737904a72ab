/*
 * Converts float arrays to and from little-endian byte blobs, and scores a query against a stored
 * blob without building a FloatArray. encode writes each float's raw IEEE 754 bit pattern as four
 * bytes. decode and cosineAgainstEncoded both rebuild floats from the same four-byte groups, so
 * they must stay in step with encode.
 */
package com.seldaro.ai.db

/**
 * Binary codec for vector storage. Float arrays are persisted as little-endian BLOBs:
 *   [ float0 (4 bytes LE) | float1 (4 bytes LE) | ...  ]
 */
internal object VectorCodec {
    fun encode(vector: FloatArray): ByteArray {
        val out = ByteArray(vector.size * 4)
        for (i in vector.indices) {
            val bits = java.lang.Float.floatToRawIntBits(vector[i])
            val base = i * 4
            // Lowest byte goes first: 1.0f has bits 0x3F800000 and is stored as 00 00 80 3F.
            out[base] = (bits and 0xff).toByte()
            out[base + 1] = (bits ushr 8 and 0xff).toByte()
            out[base + 2] = (bits ushr 16 and 0xff).toByte()
            out[base + 3] = (bits ushr 24 and 0xff).toByte()
        }
        return out
    }

    fun decode(bytes: ByteArray): FloatArray {
        // Without this check, size / 4 would silently drop a trailing partial float. Empty input
        // yields an empty array.
        require(bytes.size % 4 == 0) { "Vector BLOB length ${bytes.size} is not a multiple of 4" }
        val out = FloatArray(bytes.size / 4)
        for (i in out.indices) {
            val base = i * 4
            val bits =
                (bytes[base].toInt() and 0xff) or
                    ((bytes[base + 1].toInt() and 0xff) shl 8) or
                    ((bytes[base + 2].toInt() and 0xff) shl 16) or
                    ((bytes[base + 3].toInt() and 0xff) shl 24)
            out[i] = java.lang.Float.intBitsToFloat(bits)
        }
        return out
    }

    /** Cosine similarity between [query] and an encoded vector; 0.0 on size mismatch or zero norm. */
    fun cosineAgainstEncoded(query: FloatArray, encoded: ByteArray): Double {
        // The length check also keeps the loop below from reading past the end of the blob.
        if (encoded.size != query.size * 4) return 0.0
        // Sums are accumulated in Double to limit rounding error over long vectors.
        var dot = 0.0
        var normQuery = 0.0
        var normOther = 0.0
        for (i in query.indices) {
            val base = i * 4
            val bits =
                (encoded[base].toInt() and 0xff) or
                    ((encoded[base + 1].toInt() and 0xff) shl 8) or
                    ((encoded[base + 2].toInt() and 0xff) shl 16) or
                    ((encoded[base + 3].toInt() and 0xff) shl 24)
            val other = java.lang.Float.intBitsToFloat(bits)
            dot += query[i].toDouble() * other
            normQuery += query[i].toDouble() * query[i]
            normOther += other.toDouble() * other
        }
        // Guards against division by zero. An empty query paired with an empty blob also ends
        // here, because both norms stay 0.
        if (normQuery == 0.0 || normOther == 0.0) return 0.0
        // For example, query [1,0] against stored [1,1] gives dot 1 and squared norms 1 and 2, so
        // the result is 1/√2 ≈ 0.707.
        return dot / (kotlin.math.sqrt(normQuery) * kotlin.math.sqrt(normOther))
    }
}
