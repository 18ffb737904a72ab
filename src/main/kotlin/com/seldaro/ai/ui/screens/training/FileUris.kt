package com.seldaro.ai.ui.screens.training

/**
 * Build a `file://` URI for any path the OS file picker hands back — POSIX
 * `/root/x.jsonl`, Windows `C:\a\b.mlx`, or UNC `\\host\share\f`.
 */
object FileUris {
    private const val HEX = "0123456789ABCDEF"

    // RFC 3986 unreserved set.
    private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    /**
     * Percent-encode [text] for a `file://` URI's path: keep the unreserved
     * set (A–Z a–z 0–9 - . _ ~) and any character in [keep] literally, and
     * encode every other byte as `%XX` (uppercase hex) over the path's UTF-8
     * bytes. Works for non-ASCII (e.g. CJK) — each byte of the code point is
     * encoded.
     */
    private fun encode(text: String, keep: String = ""): String {
        val out = StringBuilder()
        for (b in text.encodeToByteArray()) {
            val ch = (b.toInt() and 0xFF).toChar()
            // Bytes of multi-byte UTF-8 sequences are negative, so they are always encoded even if
            // keep held a matching Latin-1 char: "é" → "%C3%A9".
            if (b >= 0 && (ch in UNRESERVED || ch in keep)) {
                out.append(ch)
            } else {
                val v = b.toInt() and 0xFF
                out.append('%').append(HEX[v shr 4]).append(HEX[v and 0xF])
            }
        }
        return out.toString()
    }

    /**
     * Return a well-formed `file://` URI for [path], accepting forward- or
     * back-slashed paths. A drive path (`C:\a\b`) is rendered
     * `file:///C:/a/b`; a UNC path (`\\host\share\f`) is rendered
     * `file://host/share/f`; a POSIX path gains the leading `/` if missing
     * (`a/b` → `file:///a/b`). Each segment is percent-encoded.
     */
    fun of(path: String): String {
        // Backslashes become '/' first, so every branch below tests only forward slashes; a POSIX
        // name containing a literal backslash is split at it too.
        val p = path.replace('\\', '/')
        return when {
            // Tested before DRIVE: `\\host\share` has already become "//host/share". A POSIX path
            // starting with "//" also lands here.
            p.startsWith("//") -> {
                val rest = p.removePrefix("//")
                val host = rest.substringBefore('/')
                "file://${encode(host)}${encode(rest.removePrefix(host), keep = "/")}"
            }
            DRIVE.matches(p) -> "file:///${p.substring(0, 2)}${encode(p.substring(2), keep = "/")}"
            else -> "file://${encode(if (p.startsWith("/")) p else "/$p", keep = "/")}"
        }
    }

    private val DRIVE = Regex("^[A-Za-z]:/.*")
}
