package com.seldaro.ai.training.spec

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * JSON Canonicalization Scheme (RFC 8785) for every element the spec emits.
 *
 * The rules:
 *
 * 1. Object keys sort by UTF-16 code unit, recursively.
 * 2. Arrays keep their document order. They are never sorted.
 * 3. Strings use the minimal JSON escape set plus short escapes for BS/HT/LF/FF/CR; all other
 *    control characters become lowercase `\u00xx`. Everything else is emitted verbatim.
 * 4. Booleans and `null` are fixed.
 * 5. Numbers are reformatted from the literal text exactly ([DecimalLiteral]), with no
 *    binary-float round trip.
 *
 * ## Zero
 *
 * `-0`, `-0.0` and `0.0` all format as `0`.
 */
internal object Jcs {
    /**
     * Default number of significant digits [numberPrimitive] keeps for non-integer values.
     */
    const val MAX_SIGNIFICANT_DIGITS = 15

    public fun canonicalize(element: JsonElement): String = buildString { write(element, this) }

    private fun write(
        element: JsonElement,
        out: StringBuilder,
    ) {
        when (element) {
            is JsonObject -> {
                out.append('{')
                // String natural order compares UTF-16 code units, which is the key order RFC 8785
                // requires.
                element.keys.sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    writeString(key, out)
                    out.append(':')
                    write(element.getValue(key), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                element.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            JsonNull -> out.append("null")
            is JsonPrimitive -> {
                when {
                    // Strings are QUOTED JSON strings.
                    element.isString -> writeString(element.content, out)
                    // The only bare tokens JSON has besides numbers. Anything else in the tree
                    // was parsed as a number, and only a number can reach the formatter.
                    element.content == "true" || element.content == "false" -> out.append(element.content)
                    else -> out.append(formatNumber(element.content))
                }
            }
        }
    }

    private fun writeString(
        s: String,
        out: StringBuilder,
    ) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else ->
                    if (c < '\u0020') {
                        out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    } else {
                        out.append(c)
                    }
            }
        }
        out.append('"')
    }

    /**
     * An exact decimal value: `(-1)^negative · digits · 10^(pointPosition - digits.length)`.
     *
     * [digits] carries no leading or trailing zeros; an empty [digits] is zero. Storing the
     * position instead of the exponent keeps every formatting step a text edit.
     */
    data class DecimalLiteral(
        val negative: Boolean,
        val digits: String,
        val pointPosition: Int,
    ) {
        fun isZero() = digits.isEmpty()

        /** How many significant digits [format] has to emit for this value. */
        val significantDigits: Int
            get() = digits.length
    }

    /** JSON NUMBER: `-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?`. Anything else is an error. */
    private val NUMBER = Regex("""(-?)(0|[1-9][0-9]*)(?:\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?""")

    /**
     * Parse a JSON number literal into an exact [DecimalLiteral]; anything outside the NUMBER
     * grammar, or with an exponent out of range, throws [IllegalArgumentException].
     */
    fun parseLiteral(literal: String): DecimalLiteral {
        val m =
            NUMBER.matchEntire(literal)
                ?: throw IllegalArgumentException("not a JSON number literal: '$literal'")
        val negative = m.groupValues[1] == "-"
        val allDigits = m.groupValues[2] + m.groupValues[3]
        val leadingZeros = allDigits.indexOfFirst { it != '0' }
        // All digits are zero, so the sign is dropped here and "-0.0" formats as "0".
        if (leadingZeros < 0) return DecimalLiteral(negative, digits = "", pointPosition = 0)
        val exponent =
            m.groupValues[4].let {
                if (it.isEmpty()) 0L else it.toLongOrNull() ?: throw IllegalArgumentException("exponent out of range: '$literal'")
            }
        // Count before trimming zeros: `"100.10"` trims to digits `1001` but keeps its point at 3.
        val wholeDigits = m.groupValues[2].length
        val digits = allDigits.substring(leadingZeros).trimEnd('0')
        // For "0.0012", allDigits is "00012", so leadingZeros is 3 and point is 1 - 3 = -2. Digits
        // "12" then mean 12 · 10^(-2-2).
        val point = wholeDigits - leadingZeros + exponent
        // Pointless to build a string this far out of `Int` range: nothing formats 2^31 digits.
        require(point in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) { "exponent out of range: '$literal'" }
        return DecimalLiteral(negative, digits, point.toInt())
    }

    /**
     * Render an accepted NUMBER literal in canonical form.
     */
    public fun formatNumber(literal: String): String = format(parseLiteral(literal))

    /** The digit synthesis core: plain notation for points in -5..21, exponential otherwise. */
    fun format(d: DecimalLiteral): String {
        // The sign is ignored for zero, so a negative zero never prints as "-0".
        if (d.isZero()) return "0"
        val k = d.digits.length
        val n = d.pointPosition
        val out = StringBuilder()
        if (d.negative) out.append('-')
        when {
            // This is an integer with up to 21 digits, padded with zeros. Digits "12" at point 4
            // give "1200".
            k <= n && n < 22 -> out.append(d.digits).append("0".repeat(n - k))
            // The point falls inside the digits. "1001" at point 3 gives "100.1".
            n in 1..21 -> out.append(d.digits, 0, n).append('.').append(d.digits, n, k)
            // The value is below 1 but not under 1e-6. "12" at point -2 gives "0.0012", and "1" at
            // point -5 gives "0.000001".
            n in -5..0 -> out.append("0.").append("0".repeat(-n)).append(d.digits)
            else -> {
                // One digit goes before the point and the exponent always carries a sign. "12" at
                // point 23 gives "1.2e+22".
                val e = n - 1
                out.append(d.digits[0])
                if (k > 1) out.append('.').append(d.digits, 1, k)
                out.append('e').append(if (e >= 0) '+' else '-').append(if (e >= 0) e else -e)
            }
        }
        return out.toString()
    }
    /**
     * Emit a NUMBER token for a finite double: integer-valued doubles below 1e15 print as
     * integers; everything else is rounded to [maxSignificant] significant digits.
     */
    public fun numberPrimitive(
        value: Double,
        maxSignificant: Int = MAX_SIGNIFICANT_DIGITS,
    ): JsonPrimitive {
        require(!value.isNaN() && !value.isInfinite()) {
            "JSON has no NaN or Infinity"
        }
        // Integer-valued doubles emit as integers, never `1.0E9`.
        if (value == floor(value) && abs(value) < 1e15) {
            // Below 1e15 the conversion to Long is exact. A negative zero also lands here and
            // prints as 0.
            return JsonPrimitive(value.toLong())
        }
        // The rounded text is emitted bare and unquoted, as a NUMBER token.
        return JsonUnquotedLiteral(
            format(round(parseLiteral(plainLiteral(value)), maxSignificant)),
        )
    }

    /**
     * Round [d] half-up to [maxSignificant] significant digits, dropping trailing zeros.
     */
    fun round(
        d: DecimalLiteral,
        maxSignificant: Int,
    ): DecimalLiteral {
        if (d.digits.length <= maxSignificant) return d
        val kept = d.digits.substring(0, maxSignificant)
        // Only the first dropped digit decides. The sign is held apart, so halves round away from
        // zero.
        val roundUp = d.digits[maxSignificant] >= '5' // half-up
        if (!roundUp) return d.copy(digits = kept.trimEnd('0'))
        val up = kept.toCharArray()
        var i = up.size - 1
        // The carry runs left through the nines. With max 4, "12996" keeps "1299", rounds up to
        // "1300", and trims to "13".
        while (i >= 0 && up[i] == '9') {
            up[i--] = '0'
        }
        return if (i < 0) {
            // All nines: `9.99…9e11` → `1e12`, the point moves one place right
            d.copy(digits = "1", pointPosition = d.pointPosition + 1)
        } else {
            up[i] = up[i] + 1
            d.copy(digits = String(up).trimEnd('0'))
        }
    }

    /** `-?[0-9]+(\.[0-9]+)?([eE][+-]?[0-9]+)?` — everything a finite `Double.toString()` can be. */
    private val PLATFORM_DOUBLE = Regex("""(-?[0-9]+(?:\.[0-9]+)?)(?:[eE]([+-]?[0-9]+))?""")

    /** `1.1E-4` → `1.1e-4`: the platform's double text, rewritten as a JSON number literal. */
    private fun plainLiteral(value: Double): String {
        // The exponent may appear with an uppercase E, for example "1.1E-4". Only its case is
        // changed below so that parseLiteral accepts it.
        val s = value.toString()
        val m =
            PLATFORM_DOUBLE.matchEntire(s)
                ?: throw IllegalArgumentException("unexpected double text '$s'")
        val mantissa = m.groupValues[1]
        val exponent = m.groupValues[2]
        return if (exponent.isEmpty()) mantissa else "${mantissa}e$exponent"
    }
}
