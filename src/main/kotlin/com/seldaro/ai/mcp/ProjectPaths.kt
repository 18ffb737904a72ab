package com.seldaro.ai.mcp

/**
 * Small project-path predicates.
 * Windows separators are normalized to `/` before comparisons.
 */
internal object ProjectPaths {
    fun canonical(path: String): String =
        path.trim().replace('\\', '/').trimEnd('/')

    fun isSameOrInside(path: String, root: String): Boolean {
        val child = canonical(path)
        val parent = canonical(root)
        // A root of "/" canonicalizes to empty, so it returns false.
        if (child.isEmpty() || parent.isEmpty()) return false
        // The trailing slash keeps "/a/bc" from counting as inside "/a/b".
        return child == parent || child.startsWith("$parent/")
    }

    /** True when either path is an ancestor of the other, or both name the same directory. */
    fun overlaps(a: String, b: String): Boolean =
        isSameOrInside(a, b) || isSameOrInside(b, a)

    fun endsWithSegments(path: String, suffix: String): Boolean {
        val full = canonical(path)
        val tail = canonical(suffix)
        if (full.isEmpty() || tail.isEmpty()) return false
        // Matching on "/$tail" compares whole segments, so "x/ab" does not end with "b".
        return full == tail || full.endsWith("/$tail")
    }
}
