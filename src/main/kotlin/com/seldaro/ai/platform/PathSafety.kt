package com.seldaro.ai.platform

// Pure path policy checks for the `indexed_dirs_only` gate. The caller
// passes an `indexedDirs` allowlist and a real-path canonicalizer for
// the symlink-escape check.

private data class CollapseResult(
    val segments: List<String>,
    val escaped: Boolean,
)

/**
 * A ".." pops the previous real segment. With nothing to pop, or only ".." on top, it is kept and
 * the path is marked as escaping its own root. For example, "a/../../b" gives ["..", "b"] with
 * escaped true.
 */
private fun collapseSegments(path: String): CollapseResult {
    val stack = ArrayDeque<String>()
    var escaped = false
    for (seg in path.split("/")) {
        when (seg) {
            "", "." -> {}
            ".." -> if (stack.isNotEmpty() && stack.last() != "..") {
                stack.removeLast()
            } else {
                stack.addLast("..")
                escaped = true
            }
            else -> stack.addLast(seg)
        }
    }
    return CollapseResult(stack.toList(), escaped)
}

/** Lexically normalise a POSIX path. `null` means the path
 *  must be refused outright (empty, or escapes its own root). */
fun normalizePathSegments(path: String): String? {
    if (path.isEmpty()) return null
    val absolute = path.startsWith("/")
    val (segments, escaped) = collapseSegments(path)
    if (escaped) return null
    val joined = segments.joinToString("/")
    return if (absolute) "/$joined" else joined
}

/**
 * This never refuses. Backslashes become "/" and leading ".." segments survive, so "..\\x" becomes
 * "../x", which the ".." check in validateIndexedDirsPath then refuses.
 */
fun normalizePath(path: String): String {
    val unified = path.replace('\\', '/')
    val absolute = unified.startsWith("/")
    val segments = collapseSegments(unified).segments.joinToString("/")
    return if (absolute) "/$segments" else segments
}

/**
 * An empty root comes from "/" after trimEnd, and every absolute path counts as inside it. The
 * "$root/" prefix keeps "/data2" from matching root "/data".
 */
private fun isInsideRoot(candidate: String, root: String): Boolean =
    if (root.isEmpty()) candidate.startsWith("/")
    else candidate == root || candidate.startsWith("$root/")

/**
 * Pure policy check. `canonicalize` is a real-path resolver
 * (symlinks + relatives → absolute POSIX), used for the
 * symlink-escape check. The default is [canonicalizePath].
 */
fun validateIndexedDirsPath(
    path: String,
    indexedDirs: List<String>,
    canonicalize: (String) -> String = ::canonicalizePath,
): IndexedDirsVerdict {
    if (path.isEmpty()) return IndexedDirsVerdict.Refused("Invalid path: empty")

    val normalised = normalizePath(path)
    if (normalised.split('/').any { it == ".." }) {
        return IndexedDirsVerdict.Refused(
            "Refused: path contains '..' segments after normalisation",
        )
    }

    // Empty allowlist → gate is a no-op.
    if (indexedDirs.isEmpty()) return IndexedDirsVerdict.Allowed(normalised)

    val roots = indexedDirs.map { normalizePath(it).trimEnd('/') }
    if (roots.none { isInsideRoot(normalised, it) }) {
        return IndexedDirsVerdict.Refused(
            "Refused: path is outside all indexed directories",
        )
    }

    // The raw path is passed here, not the normalised one.
    val canonical = canonicalize(path)
    if (canonical != path) {
        val canonicalNormalised = normalizePath(canonical)
        // Allow the canonical when EITHER the symlink lands elsewhere
        // IN-tree OR the root itself was a symlink (a legitimate Data
        // symlink re-roots a contained path out-of-tree).
        val canonicalRoots = roots.map { normalizePath(canonicalize(it)).trimEnd('/') }
        // This is true when the resolved path lies under none of the roots, lexical or
        // canonicalized, so it leads to refusal.
        val allowed = (roots + canonicalRoots).none { isInsideRoot(canonicalNormalised, it) }
        if (allowed) {
            return IndexedDirsVerdict.Refused(
                "Refused: path resolves via symlink to a location outside all indexed directories",
            )
        }
    }

    return IndexedDirsVerdict.Allowed(normalised)
}
