package com.seldaro.ai.web

/** Canonical form of a URL (scheme/fragment/`www.`/host-case/trailing-slash-agnostic). */
fun normalizeUrl(raw: String): String {
    var url = raw.trim().substringBefore('#')
    // Dropping any scheme makes the http and https forms of a page compare equal.
    val afterScheme = url.indexOf("://").let { if (it >= 0) it + 3 else 0 }
    url = url.substring(afterScheme)
    // Lowercase the host (everything before the first '/' or '?') so case variants match.
    val slash = url.indexOf('/')
    val q = url.indexOf('?')
    val pathStart = when {
        slash < 0 && q < 0 -> url.length
        slash < 0 -> q
        q < 0 -> slash
        else -> minOf(slash, q)
    }
    val host = url.substring(0, pathStart).lowercase().removePrefix("www.")
    val rest = url.substring(pathStart)
    val path = if (rest.endsWith("/")) rest.dropLast(1) else rest
    return host + path
}
