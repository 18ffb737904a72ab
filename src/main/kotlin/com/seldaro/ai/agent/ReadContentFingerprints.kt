package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Rolling hashes over the *content* this session has actually read.
 *
 * Text is whitespace-normalised, then every window of [spanChars] characters
 * is hashed. Only windows whose hash has its low four bits clear and which
 * contain at least [MIN_DISTINCT_CHARS] distinct characters are kept as
 * fingerprints. Fingerprints of the boilerplate texts are never recorded.
 *
 * [matches] is true when any fingerprint of a payload was recorded, i.e. the
 * payload shares a window with something this session read.
 */
@StabilityInferred(parameters = 1)
class ReadContentFingerprints(
    /** Length, in normalised characters, of each hashed window. */
    private val spanChars: Int = 256,
    /** Texts whose window fingerprints never enter the recorded set. */
    boilerplate: List<String> = DEFAULT_BOILERPLATE,
) {
    /** Fingerprints reachable from the boilerplate. */
    private val excluded: Set<Long> =
        boilerplate.flatMap { fingerprints(it) }.toSet()

    /** Fingerprints recorded this run (boilerplate-excluded). */
    private val recorded: MutableSet<Long> = mutableSetOf()

    /** Number of fingerprints recorded so far. */
    val size: Int get() = recorded.size

    /** Record the fingerprints of [content], skipping boilerplate ones. */
    fun record(content: String) {
        // Excluded fingerprints are dropped here, so a payload that shares only boilerplate
        // windows with read content does not match.
        for (fp in fingerprints(content)) if (fp !in excluded) recorded.add(fp)
    }

    /**
     * True when any fingerprint of [payload] is among the recorded ones. An
     * empty recorded set matches nothing.
     */
    fun matches(payload: String): Boolean {
        // Skips hashing the payload when nothing has been recorded yet.
        if (recorded.isEmpty()) return false
        return fingerprints(payload).any { it in recorded }
    }

    /** Rolling hashes over [text]'s normalised form, one per sampled position. */
    private fun fingerprints(text: String): List<Long> {
        val t = normaliseWhitespace(text)
        // Text shorter than one window yields no fingerprints, so it is never recorded and never
        // matches. A boilerplate text shorter than spanChars excludes nothing.
        if (t.length < spanChars) return emptyList()
        // Precompute base^(spanChars-1) so the rolling update is O(1) per index.
        var highPow = 1L
        for (j in 0 until spanChars - 1) highPow *= BASE
        val out = ArrayList<Long>()
        var h = 0L
        // Long arithmetic wraps modulo 2^64, and the rolling update wraps the same way, so the
        // hashes stay consistent. With spanChars 3, "abc" hashes to 'a'·131² + 'b'·131 + 'c'.
        for (j in 0 until spanChars) h = h * BASE + t[j].code
        considerWindow(h, t, out, 0)
        for (i in spanChars until t.length) {
            // Update rolling hash: remove leading char, add trailing char
            val removeChar = t[i - spanChars].code
            // Continuing the example, "bcd" is (h − 'a'·131²)·131 + 'd', the same value a direct
            // hash of "bcd" gives.
            h = (h - removeChar * highPow) * BASE + t[i].code
            // Position is the window's start.
            considerWindow(h, t, out, i - spanChars + 1)
        }
        return out
    }

    /**
     * Keep this window's hash when it is sampled by [SAMPLE_MASK] and the
     * window is distinct enough to bind content.
     */
    private fun considerWindow(h: Long, norm: String, out: MutableList<Long>, pos: Int) {
        // Keeps roughly one window in sixteen: a 1000-character normalised text has 745 windows,
        // so about 46 are sampled before the distinctness check.
        if (h and SAMPLE_MASK != 0L) return
        if (!isDistinctEnough(norm, pos)) return
        out.add(h)
    }

    /**
     * True when the window starting at [pos] holds at least
     * [MIN_DISTINCT_CHARS] distinct characters, which keeps trivial runs
     * (whitespace, repeated padding) out of the fingerprints. Stops as soon as
     * that many have been seen.
     */
    private fun isDistinctEnough(norm: String, pos: Int): Boolean {
        val seen = HashSet<Char>()
        // pos + spanChars never exceeds norm.length, since pos is at most length − spanChars.
        for (k in pos until pos + spanChars) {
            seen.add(norm[k])
            if (seen.size >= MIN_DISTINCT_CHARS) return true
        }
        return false
    }

    private companion object {
        /** Rolling-hash base. */
        const val BASE = 131L

        /** Only windows whose hash has these bits clear are kept. */
        const val SAMPLE_MASK = 0xfL

        const val MIN_DISTINCT_CHARS = 16

        /** Licence headers whose windows are excluded from the recorded set. */
        val DEFAULT_BOILERPLATE: List<String> = listOf(
            "Licensed under the Apache License, Version 2.0 (the \"License\"); " +
                "you may not use this file except in compliance with the License. " +
                "You may obtain a copy of the License at " +
                "http://www.apache.org/licenses/LICENSE-2.0 " +
                "Unless required by applicable law or agreed to in writing, software " +
                "distributed under the License is distributed on an \"AS IS\" BASIS, " +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
                "See the License for the specific language governing permissions and " +
                "limitations under the License.",
            "Permission is hereby granted, free of charge, to any person obtaining a " +
                "copy of this software and associated documentation files (the \"Software\"), " +
                "to deal in the Software without restriction, including without limitation " +
                "the rights to use, copy, modify, merge, publish, distribute, sublicense, " +
                "and/or sell copies of the Software, and to permit persons to whom the " +
                "Software is furnished to do so, subject to the following conditions.",
        )
    }
}

/** [text] with every run of whitespace collapsed to one space, trimmed. */
private fun normaliseWhitespace(text: String): String = text.trim().replace(WHITESPACE_RUN, " ")

private val WHITESPACE_RUN = Regex("\\s+")
