package com.seldaro.ai.commands

private val WORD_SEPARATORS = setOf(' ', '_', '-', '/', '.')

/**
 * Scores how well [query] fuzzy-matches [candidate], or returns null when it does not match.
 *
 * The match is case-insensitive and requires all of [query]'s characters to appear in [candidate]
 * in order (subsequence match, "cmt" matches "comet"). Higher scores are better. A contiguous
 * run of matched characters and matches at word boundaries (start of the candidate or right after
 * a space or separator) are rewarded; gaps between matched characters are penalized.
 */
fun fuzzyScore(query: String, candidate: String): Int? {
    if (query.isEmpty()) return 0
    val q = query.lowercase()
    val c = candidate.lowercase()
    // A longer query cannot be a subsequence.
    if (q.length > c.length) return null

    var score = 0
    var qi = 0
    // Starts at -2 so a match at index 0 is not counted as contiguous.
    var prevMatch = -2
    var gaps = 0
    for (ci in c.indices) {
        if (c[ci] != q[qi]) continue
        score += 1
        if (ci == prevMatch + 1) score += 3
        if (ci == 0 || c[ci - 1] in WORD_SEPARATORS) score += 2
        if (prevMatch >= 0 && ci > prevMatch + 1) gaps++
        prevMatch = ci
        qi++
        if (qi == q.length) break
    }
    if (qi < q.length) return null
    var wordStart = 0
    while (wordStart < c.length) {
        // Extra 10 when the whole query is a prefix of some word; "cmt" on "comet" gets none and
        // scores 3 (1+2, 1, 1, minus 2 gaps).
        if (c.startsWith(q, wordStart)) { score += 10; break }
        val next = c.indexOfAny(WORD_SEPARATORS.toCharArray(), wordStart)
        if (next < 0) break
        wordStart = next + 1
    }
    return (score - gaps).coerceAtLeast(0)
}
