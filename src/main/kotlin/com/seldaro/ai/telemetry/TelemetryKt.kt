package com.seldaro.ai.telemetry

import kotlin.random.Random
import kotlinx.serialization.json.Json

internal val TelemetryJson = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

private val EMAIL_RE = Regex("""\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b""")

private val LONG_HEX_RE = Regex("""[0-9a-fA-F]{17,}""")

private val URL_TLD_HINTS = listOf(".com", ".io", ".net", ".org", ".dev", ".app")

// IPv4 dotted-quad.
private val IPV4_RE = Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b""")

// Common token / secret prefixes — case-insensitive substring checks.
private val SECRET_HINTS = listOf(
    // GitHub
    "ghp_", "gho_", "ghu_", "ghs_", "ghr_", "github_pat_",
    // Slack
    "xoxb-", "xoxp-", "xoxa-", "xoxr-",
    // GitLab
    "glpat-",
    // AWS
    "AKIA", "ASIA",
    // Google
    "AIza", "ya29.",
    // JWT (base64-ish header with `eyJ` prefix) + generic Bearer prefix.
    "eyJ", "Bearer ",
)

// sk/pk/rk followed by '-' or '_' and 8+ token-ish chars.
private val SECRET_KEY_RE = Regex("""(?:sk|pk|rk)[-_][A-Za-z0-9_-]{8,}""")

private const val MAX_PROPERTY_LEN = 200

/**
 * Returns true when the string is empty, too long, or looks like it may carry
 * a URL, path, e-mail, IP address or secret.
 */
fun String.looksLikePii(): Boolean {
    // An empty string counts as PII, so an empty name or value drops the event; 200 chars pass,
    // 201 fail.
    if (length !in 1..MAX_PROPERTY_LEN) return true
    if (any { it == '\n' || it == '\r' || it == '\t' }) return true
    if (contains("://")) return true
    if (contains("localhost:", ignoreCase = true)) return true
    // Plain substring checks, so text like "demo.app" also matches.
    if (URL_TLD_HINTS.any { this.contains(it, ignoreCase = true) }) return true
    if (contains("/")) return true
    if (contains("\\")) return true
    if (EMAIL_RE.containsMatchIn(this)) return true
    if (IPV4_RE.containsMatchIn(this)) return true
    // Case-insensitive, so an ordinary word such as "Asia" also matches.
    if (SECRET_HINTS.any { this.contains(it, ignoreCase = true) }) return true
    if (SECRET_KEY_RE.containsMatchIn(this)) return true
    // 17 or more hex digits match: a 16-digit hex value passes, a 32-digit hash does not.
    if (LONG_HEX_RE.containsMatchIn(this)) return true
    return false
}

/**
 * 24 characters, each drawn from 36 lowercase letters and digits.
 */
internal fun generateInstallId(): String {
    val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
    return buildString { repeat(24) { append(chars[Random.nextInt(chars.length)]) } }
}
