/*
 * Splits a line diff into hunks and rebuilds a file with just one of them taken. hunksFromOps
 * walks the op stream and groups each run of non-Equal ops into a DiffHunk that records the ops'
 * positions in the stream. applyHunk recomputes the diff and groups it the same way, then replays
 * every op. It keeps Equal lines, keeps deletions outside the chosen hunk and keeps insertions
 * inside it. Hunk indices are positions in the diffLines output, so they carry over between calls
 * only if diffLines returns the same ops for the same inputs.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

/**
 * Hunk-mode apply.
 *
 * The line-level diff produced by [diffLines] is a flat sequence of [DiffOp]s. A change is made
 * up of several *hunks*: maximal contiguous runs of non-[DiffOp.Equal] ops. Hunks can be applied
 * one at a time, leaving every other hunk as it was in the original.
 *
 * All functions here are pure string/list operations.
 */

/**
 * Splits the [diffLines] op stream of [original] → [updated] into hunks, one per maximal
 * contiguous run of non-[DiffOp.Equal] ops. Unchanged lines sit between hunks, never inside one.
 *
 * Returns an empty list when there are no changes at all.
 */
fun computeHunks(original: String, updated: String): List<DiffHunk> =
    hunksFromOps(diffLines(original, updated))

/** Splits an already computed op stream into hunks; see [computeHunks]. */
fun hunksFromOps(ops: List<DiffOp>): List<DiffHunk> {
    val hunks = mutableListOf<DiffHunk>()
    var i = 0
    // Counts the hunks emitted so far, so indices run 0, 1, 2 in stream order.
    var hunkIndex = 0
    while (i < ops.size) {
        if (ops[i] is DiffOp.Equal) {
            i++
            continue
        }
        // The hunk covers start until i, so ops [Equal, Delete, Insert, Equal] give opIndices [1,
        // 2].
        val start = i
        val removed = mutableListOf<String>()
        val added = mutableListOf<String>()
        // Consumes the whole run. On exit, i points at an Equal or past the end, and the outer
        // loop resumes there.
        while (i < ops.size && ops[i] !is DiffOp.Equal) {
            when (val op = ops[i]) {
                is DiffOp.Delete -> removed.add(op.text)
                is DiffOp.Insert -> added.add(op.text)
                is DiffOp.Equal -> Unit
            }
            i++
        }
        hunks.add(
            DiffHunk(
                index = hunkIndex++,
                opIndices = (start until i).toList(),
                removedLines = removed,
                addedLines = added,
            ),
        )
    }
    return hunks
}

/**
 * Apply a *single* hunk of the [original] → [updated] diff, producing the file content after
 * that hunk alone is taken and every other hunk is left as in [original].
 *
 * Equal lines are always kept; deletions are dropped and insertions added only when they belong
 * to [hunkIndex]. The resulting lines are joined with newlines.
 *
 * @return the resulting file content, or `null` if [hunkIndex] is out of range.
 */
fun applyHunk(original: String, updated: String, hunkIndex: Int): String? {
    val ops = diffLines(original, updated)
    val hunks = hunksFromOps(ops)
    if (hunkIndex !in hunks.indices) return null
    // A set, because every op in the replay below is tested for membership.
    val target = hunks[hunkIndex].opIndices.toSet()

    val result = ArrayList<String>(ops.size)
    // Example: original "a\nb" and updated "a\nc" give Equal a, Delete b, Insert c, so hunk 0 is
    // {1, 2} and the result is "a\nc". For ops outside the target, the original line survives and
    // the new line is dropped.
    ops.forEachIndexed { idx, op ->
        when (op) {
            is DiffOp.Equal -> result.add(op.text)
            is DiffOp.Delete -> if (idx !in target) result.add(op.text)
            is DiffOp.Insert -> if (idx in target) result.add(op.text)
        }
    }
    // No newline is added after the last line.
    return result.joinToString("\n")
}
