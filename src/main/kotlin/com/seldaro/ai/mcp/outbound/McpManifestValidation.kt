package com.seldaro.ai.mcp.outbound

/**
 * Accepts `127.x`, `localhost`, `::1`, and their bracketed and expanded forms.
 */
fun isLoopback(host: String): Boolean {
    // Lowercased and unbracketed so "LOCALHOST" and "[::1]" match; a numeric IPv4 host starting
    // "127." counts.
    val h = host.lowercase().trim('[', ']')
    return h == "localhost" ||
        h == "::1" ||
        h == "0:0:0:0:0:0:0:1" ||
        (h.startsWith("127.") && h.split('.').all { part -> part.isNotEmpty() && part.all { it in '0'..'9' } })
}

/**
 * Splits an http(s) URL into whether it is secure, its host and its port.
 * Returns null when the URL is not http(s) or has no host.
 */
fun parseHttpUrl(url: String): Triple<Boolean, String, Int?>? {
    val (secure, rest) = when {
        url.startsWith("https://", ignoreCase = true) -> true to url
        url.startsWith("http://", ignoreCase = true) -> false to url
        else -> return null
    }
    val afterScheme = rest.substringAfter("://", "")
    if (afterScheme.isEmpty()) return null

    val authority = afterScheme.substringBefore('/').substringBefore('?').substringAfterLast('@')
    if (authority.isEmpty()) return null

    val host: String
    val port: String?
    if (authority.startsWith("[")) {
        val close = authority.indexOf(']')
        if (close < 0) return null
        // The host keeps its brackets, e.g. "[::1]"; isLoopback strips them.
        host = authority.substring(0, close + 1)
        port = authority.substring(close + 1).removePrefix(":").takeIf { it.isNotEmpty() }
    } else {
        // Several colons without brackets means a bare IPv6 address, taken whole as the host with
        // no port.
        val colons = authority.count { it == ':' }
        if (colons == 1) {
            host = authority.substringBefore(':')
            port = authority.substringAfter(':').takeIf { it.isNotEmpty() }
        } else {
            host = authority
            port = null
        }
    }
    if (host.isEmpty()) return null
    // A non-numeric port comes back null, like an absent one.
    return Triple(secure, host, port?.toIntOrNull())
}
