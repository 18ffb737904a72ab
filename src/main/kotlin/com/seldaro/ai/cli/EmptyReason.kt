package com.seldaro.ai.cli

/**
 * Reason strings reported when a result comes back empty. Values are carried as-is in the
 * JSON output.
 */
internal object EmptyReason {
    /** The requested limit was zero. */
    const val LIMIT_ZERO = "limit_zero"

    /** The query result could not be decoded. */
    const val QUERY_UNDECODABLE = "query_undecodable"

    /** The query result's charset could not be verified. */
    const val QUERY_CHARSET_UNVERIFIED = "query_charset_unverified"

    /** No semantic model was available. */
    const val SEMANTIC_UNAVAILABLE = "semantic_unavailable"

    /** Nothing matched. */
    const val NO_MATCH = "no_match"
}
