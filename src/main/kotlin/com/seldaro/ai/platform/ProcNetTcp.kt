package com.seldaro.ai.platform

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Parses the Linux `/proc/net/tcp` and `/proc/net/tcp6` tables into
 * [ProcNetSocket] rows.
 *
 * Each socket row has the form:
 *
 * ```
 * sl: local_ip:port rem_ip:port state ... uid ... inode ...
 * ```
 *
 * - `sl` is a slot index followed by a colon.
 * - Each address is 8 hex chars (IPv4) or 32 hex chars (IPv6), written as
 *   32-bit words; with `littleEndian` the bytes inside each word are reversed
 *   when decoding.
 * - The port is hex and is not byte-swapped.
 * - The state is hex.
 *
 * IPv4-mapped IPv6 addresses (`::ffff:a.b.c.d`) are folded back to a
 * dotted-quad by [canonicalIp].
 */
object ProcNetTcp {

    /** TCP state hex values we care about (from the kernel `TCP_*` enum). */
    const val STATE_ESTABLISHED = 0x01

    /** Connection fully closed; the socket lingers briefly before reaping. */
    const val STATE_TIME_WAIT = 0x06

    /** Socket is listening for incoming connections. */
    const val STATE_LISTEN = 0x0A

    private val WHITESPACE = Regex("\\s+")
    private val IPV4_LITERAL = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
    private val IPV6_LITERAL = Regex("""^[0-9A-Fa-f:.]+$""")

    private const val IPV4_HEX_LEN = 8 // 4 bytes
    private const val IPV6_HEX_LEN = 32 // 16 bytes
    private const val WORD_HEX_LEN = 8 // one u32 = 4 bytes = 8 hex chars
    private const val WORD_BYTES = 4
    private const val IPV4_BYTES = 4
    private const val IPV6_BYTES = 16
    private const val MAPPED_PREFIX_ZEROS = 10 // first 10 bytes are 0x00
    private const val MAX_OCTET = 0xFF
    private const val MAX_PORT = 0xFFFF
    private const val IPV6_LOOPBACK = "0:0:0:0:0:0:0:1"

    /**
     * Parses the entire contents of `/proc/net/tcp` or `/proc/net/tcp6`. The
     * header line and any malformed rows are skipped rather than throwing.
     */
    fun parse(text: String, littleEndian: Boolean = true): List<ProcNetSocket> =
        text.lineSequence()
            .mapNotNull { parseLine(it, littleEndian) }
            .toList()

    /** Parses one socket row, or `null` for a blank/header/malformed line. */
    fun parseLine(line: String, littleEndian: Boolean = true): ProcNetSocket? {
        // Trimming first keeps leading padding from producing an empty first field.
        val fields = line.trim().split(WHITESPACE)
        // Minimum column count guards against the header and short garbage.
        if (fields.size < 10) return null
        // The header's first field ("sl") has no colon, so the header row stops here.
        if (!fields[0].endsWith(":")) return null // slot index like "0:" or "12:"
        val local = parseEndpoint(fields[1], littleEndian) ?: return null
        val remote = parseEndpoint(fields[2], littleEndian) ?: return null
        val state = fields[3].toIntOrNull(16) ?: return null
        // col[7] = uid, col[9] = inode; both are decimal.
        val uid = fields[7].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val inode = fields[9].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        return ProcNetSocket(
            localAddress = local.first,
            localPort = local.second,
            remoteAddress = remote.first,
            remotePort = remote.second,
            state = state,
            uid = uid,
            inode = inode,
        )
    }

    /**
     * Parses the `HEXADDR:HEXPORT` token used for both local and remote
     * endpoints. Splits on the **last** colon so the hex address is cleanly
     * separated from the hex port.
     */
    fun parseEndpoint(field: String, littleEndian: Boolean = true): Pair<String, Int>? {
        val colon = field.lastIndexOf(':')
        // Rejects an empty address (colon at index 0 or no colon) and an empty port (trailing
        // colon).
        if (colon <= 0 || colon == field.lastIndex) return null
        val ip = decodeAddress(field.substring(0, colon), littleEndian) ?: return null
        val port = field.substring(colon + 1).toIntOrNull(16) ?: return null
        // toIntOrNull accepts a sign, so "-1" parses; this range check rejects it, along with
        // anything above 0xFFFF.
        if (port !in 0..MAX_PORT) return null
        return ip to port
    }

    /**
     * Decodes an 8-hex (IPv4) or 32-hex (IPv6) address token to a canonical string.
     *
     * The token is read as 4-byte words; when [littleEndian] is set, the bytes
     * within each word are reversed, otherwise they are taken in order.
     *
     * Returns `null` for any length other than 8/32 or a non-hex token.
     */
    fun decodeAddress(hex: String, littleEndian: Boolean = true): String? {
        // The length check keeps every substring below inside the token and makes the word count a
        // whole number.
        if (hex.length != IPV4_HEX_LEN && hex.length != IPV6_HEX_LEN) return null
        val bytes = ByteArray(hex.length / 2)
        for (word in 0 until (hex.length / WORD_HEX_LEN)) {
            for (b in 0 until WORD_BYTES) {
                // With littleEndian, token "0100007F" puts 0x01 at byte 3 and 0x7F at byte 0,
                // which decodes to 127.0.0.1.
                val src = word * WORD_HEX_LEN + b * 2
                val value = hex.substring(src, src + 2).toIntOrNull(16) ?: return null
                // Little-endian words: reverse the bytes within the word.
                // Otherwise the bytes pass through in order.
                val dst = word * WORD_BYTES + if (littleEndian) WORD_BYTES - 1 - b else b
                bytes[dst] = value.toByte()
            }
        }
        return canonicalIp(bytes)
    }

    /**
     * Canonical string for a 4- or 16-byte address: dotted-quad for IPv4
     * (including IPv4-mapped IPv6), otherwise eight colon-separated hex groups.
     * Returns `null` for any other length.
     */
    fun canonicalIp(bytes: ByteArray): String? = when (bytes.size) {
        // Byte is signed, so masking maps 0xFF to 255 instead of -1.
        IPV4_BYTES -> bytes.joinToString(".") { (it.toInt() and MAX_OCTET).toString() }
        // The IPv6 form has no zero compression and drops leading zeros in each group, so ::1
        // becomes "0:0:0:0:0:0:0:1" and matches IPV6_LOOPBACK.
        IPV6_BYTES -> {
            // Fold ::ffff:a.b.c.d to dotted-quad for parity with plain IPv4 literals.
            if (isIpv4Mapped(bytes)) {
                canonicalIp(bytes.copyOfRange(IPV6_BYTES - IPV4_BYTES, IPV6_BYTES))
            } else {
                (0 until IPV6_BYTES step 2).joinToString(":") {
                    (((bytes[it].toInt() and MAX_OCTET) shl 8) or
                        (bytes[it + 1].toInt() and MAX_OCTET)).toString(16)
                }
            }
        }
        else -> null
    }

    /**
     * Canonicalises a human address string (`127.0.1.1`, `::1`,
     * `[::ffff:127.0.0.1]`, …) to the same form [canonicalIp] produces so
     * string comparisons line up. Returns `null` for unparseable input.
     */
    fun canonicalLiteral(literal: String?): String? {
        if (literal == null) return null
        // The "[" prefix is removed and everything from "]" on is dropped, so "[::1]:8080" becomes
        // "::1".
        var s = literal.trim().removePrefix("[").substringBefore(']')
        // Scoped IPv6 suffix (`fe80::1%wlan0`) — drop the zone.
        s = s.substringBefore('%')
        // An input of "[]" or "%eth0" ends up empty here.
        if (s.isEmpty()) return null
        return if (s.matches(IPV4_LITERAL)) {
            s.split('.').map { it.toInt() }.takeIf { it.all { o -> o in 0..MAX_OCTET } }
                ?.joinToString(".")
        } else if (s.contains(':') && s.matches(IPV6_LITERAL)) {
            val addr = runCatching { InetAddress.getByName(s) }.getOrNull()
            when (addr) {
                is Inet4Address -> addr.hostAddress
                is Inet6Address -> canonicalIp(addr.address)
                else -> null
            }
        } else {
            null
        }
    }

    /** True for the IPv4 loopback (`127/8`) or IPv6 loopback (`::1`). */
    fun isLoopback(canonical: String): Boolean =
        canonical.startsWith("127.") || canonical == IPV6_LOOPBACK

    private fun isIpv4Mapped(bytes: ByteArray): Boolean {
        // This expects a 16-byte array; bytes 0-9 must be zero and bytes 10-11 must be 0xFF.
        val zeros = (0 until MAPPED_PREFIX_ZEROS).all { bytes[it] == 0.toByte() }
        val ffff = (bytes[10].toInt() and MAX_OCTET) == MAX_OCTET &&
            (bytes[11].toInt() and MAX_OCTET) == MAX_OCTET
        return zeros && ffff
    }
}
