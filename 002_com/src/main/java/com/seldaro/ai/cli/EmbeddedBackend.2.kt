package com.seldaro.ai.cli

import java.nio.charset.Charset

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Key for the search mode. */
internal const val SEARCH_MODE_KEY = "mode"

/**
 * The query as the search command resolved it. Stamped on every search payload so
 * an `empty` result always carries the request it answered.
 */
internal const val SEARCH_QUERY_KEY = "query"

/** Key naming the semantic provider a search used. */
internal const val SEARCH_SEMANTIC_PROVIDER_KEY = "semanticProvider"

/** Key for the reason an `empty` search result came back empty (see [emptyResultReason]). */
internal const val EMPTY_REASON_KEY = "emptyReason"

/**
 * The character set the JVM decodes the command line with, name only.
 *
 * Reads `sun.jnu.encoding`, falling back to `native.encoding`; blank values count
 * as unset.
 */
fun platformArgCharsetName(): String? =
    System.getProperty("sun.jnu.encoding")?.ifBlank { null }
        ?: System.getProperty("native.encoding")?.ifBlank { null }

/**
 * Whether the argv bytes decode as UTF-8 under [charsetName].
 *
 * `null` when the name is missing or not a charset this JVM knows.
 */
fun argvCharsetIsUtf8(charsetName: String? = platformArgCharsetName()): Boolean? {
    // A missing name means the charset is unknown, so no claim is made.
    val name = charsetName ?: return null
    // Charset.forName throws on illegal or unsupported names, and runCatching turns that into
    // null. Aliases resolve to the same Charset, so equality still catches UTF-8 under another
    // name.
    val charset = runCatching { Charset.forName(name) }.getOrNull() ?: return null
    return charset == Charsets.UTF_8
}

/**
 * True when a non-ASCII [query] may have reached the index as something else:
 * the command line was decoded with a charset known not to be UTF-8.
 * An unknown charset means no claim.
 */
fun queryMayBeMangled(query: String, charsetName: String? = platformArgCharsetName()): Boolean {
    // An all-ASCII query is never flagged, whatever the charset.
    if (query.none { it.code > 0x7F }) return false
    // Only a known non-UTF-8 charset counts. Comparing with false keeps an unknown charset (null)
    // from flagging.
    return argvCharsetIsUtf8(charsetName) == false
}

/**
 * Plain-English notice for a query that may have reached the index mangled, or
 * null for everything else.
 */
fun queryCharsetNotice(
    query: String,
    tag: String = "search",
    charsetName: String? = platformArgCharsetName(),
): String? {
    // Past this check charsetName is never null, because the mangling test needs a known charset.
    // The message never prints "null".
    if (!queryMayBeMangled(query, charsetName)) return null
    return "[$tag] this JVM decoded the command line with $charsetName, not UTF-8, " +
        "so the non-ASCII query it searched for (\"$query\") may not be the one you typed. " +
        "Re-run under a UTF-8 locale, e.g. LC_ALL=C.UTF-8."
}

/**
 * Why an `empty` result came back empty.
 *
 * A query containing the replacement char could not be decoded at all; one that
 * only may have been mangled is reported as unverified.
 */
fun emptyResultReason(
    query: String,
    limit: Int,
    semanticUnavailable: Boolean,
    charsetName: String? = platformArgCharsetName(),
): String = when {
    // Order matters. A zero limit explains an empty result by itself. A replacement char proves a
    // lossy decode, so it wins over a mangling that is only possible. Semantic availability is
    // checked last.
    limit == 0 -> "limit_zero"
    query.any { it == REPLACEMENT_CHAR } -> "query_undecodable"
    queryMayBeMangled(query, charsetName) -> "query_charset_unverified"
    semanticUnavailable -> "semantic_unavailable"
    else -> "no_match"
}

/**
 * A search payload carrying its own query, and -- when it found nothing --
 * the reason it found nothing.
 */
internal fun attributedSearchPayload(
    payload: JsonObject,
    query: String,
    resultCount: Int,
    limit: Int,
    semanticUnavailable: Boolean = false,
): JsonObject = buildJsonObject {
    // The payload is copied first, so the resolved query below replaces any "query" key it already
    // had.
    for ((key, value) in payload) put(key, value)
    put(SEARCH_QUERY_KEY, query)
    // A non-empty result gets no emptyReason added.
    if (resultCount == 0) {
        put(EMPTY_REASON_KEY, emptyResultReason(query, limit, semanticUnavailable))
    }
}

/** The replacement character U+FFFD, the mark a lossy decode leaves behind. */
private const val REPLACEMENT_CHAR = '\uFFFD'

/** Help text listing the accepted search modes. */
internal fun searchModeRemedy(): String =
    "Use ${SEARCH_MODES.dropLast(1).joinToString(", ")} or ${SEARCH_MODES.last()}."
