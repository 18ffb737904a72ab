package com.seldaro.ai.cli

import java.nio.charset.Charset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Payload key for the query a search ran with.
const val SEARCH_QUERY_KEY: String = "query"

internal const val SEARCH_MODE_KEY: String = "mode"

internal const val SEARCH_SEMANTIC_PROVIDER_KEY: String = "semanticProvider"

const val EMPTY_REASON_KEY: String = "emptyReason"

// U+FFFD, what a decoder leaves where it met bytes it could not decode.
private const val REPLACEMENT_CHAR = '\uFFFD'

// The charset the JVM decoded the command line with: `sun.jnu.encoding` when set and
// not blank, otherwise `native.encoding`, otherwise null.
internal fun platformArgCharsetName(): String? =
    System.getProperty("sun.jnu.encoding")?.takeIf { it.isNotBlank() }
        ?: System.getProperty("native.encoding")?.takeIf { it.isNotBlank() }

// `true` when the charset is UTF-8, `false` when it is named and known but not UTF-8,
// and `null` when it is unnamed or unknown, which is not permission to claim a decode.
internal fun argvCharsetIsUtf8(charsetName: String? = platformArgCharsetName()): Boolean? {
    charsetName ?: return null
    // Charset.forName throws on an illegal or unsupported name, and that becomes null, not false.
    // Comparing Charset objects rather than names means an alias such as "utf8" still counts as
    // UTF-8.
    return charsetName.runCatching { Charset.forName(this) }.getOrNull()?.let { it == Charsets.UTF_8 }
}

// A non-ASCII argument reached us through a charset that is known not to be UTF-8, so
// the string this JVM is searching for may not be the string the user typed.
internal fun queryMayBeMangled(query: String, charsetName: String? = platformArgCharsetName()): Boolean =
    query.any { it.code > 0x7F } && argvCharsetIsUtf8(charsetName) == false

// A notice for stderr when the query may have been mangled by the command-line decode,
// or null when there is nothing to say.
internal fun queryCharsetNotice(
    query: String,
    tag: String = "search",
    charsetName: String? = platformArgCharsetName(),
): String? =
    if (!queryMayBeMangled(query, charsetName)) {
        null
    } else {
        "[$tag] this JVM decoded the command line with $charsetName, not UTF-8, so the non-ASCII query it searched for (\"$query\") may not be the one you typed. Re-run under a UTF-8 locale, e.g. LC_ALL=C.UTF-8."
    }

// Why an empty result came back empty. Carried on the payload so it cannot be ignored
// by somebody who was not reading stderr. Order is the policy: a limit of zero is a
// property of the command line, so it is checked first; then undecodable bytes, then
// the charset inference, then an unavailable semantic search. Only the most specific
// applicable reason is reported.
internal fun emptyResultReason(
    query: String,
    limit: Int,
    semanticUnavailable: Boolean,
    charsetName: String? = platformArgCharsetName(),
): String = when {
    limit == 0 -> "limit_zero"
    // Any U+FFFD means bytes were already lost in decoding, which is firmer than the charset
    // inference below, so it wins. A query that really contains U+FFFD is also reported this way.
    query.any { it == REPLACEMENT_CHAR } -> "query_undecodable"
    // Only the non-ASCII-plus-known-non-UTF-8 case lands here; an unknown charset falls through to
    // the later reasons.
    queryMayBeMangled(query, charsetName) -> "query_charset_unverified"
    semanticUnavailable -> "semantic_unavailable"
    else -> "no_match"
}

// The requested query travels with the outcome, and an empty outcome says why it is empty.
internal fun attributedSearchPayload(
    payload: JsonObject,
    query: String,
    resultCount: Int,
    limit: Int,
    semanticUnavailable: Boolean = false,
): JsonObject = buildJsonObject {
    // The caller's keys are copied first, so a "query" already in the payload is overwritten by
    // the query passed here.
    payload.forEach { (key, value) -> put(key, value) }
    put(SEARCH_QUERY_KEY, query)
    // No query calls itself empty and says why. "limit_zero" names a value the operator
    // supplied rather than a property of the corpus, so a scorecard step can tell a run it
    // asked to return nothing apart from a real no_match.
    if (resultCount == 0) {
        // Added only when nothing came back; a non-empty result carries no emptyReason key. The
        // charset is read from the running JVM's properties here.
        put(EMPTY_REASON_KEY, emptyResultReason(query, limit, semanticUnavailable))
    }
}

// "Use a, b or c." over the supported search modes.
internal fun searchModeRemedy(): String =
    "Use " + SEARCH_MODES.dropLast(1).joinToString(", ") + " or " + SEARCH_MODES.last() + "."
