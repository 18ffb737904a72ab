/*
 * Produces a line-level edit script of Equal, Insert and Delete operations turning old text into
 * new. Short-cuts handle empty or identical inputs. Inputs up to 10,000 lines per side go through
 * a Myers search that saves a copy of its V array after each edit distance. backtrack then walks
 * those copies from the end to rebuild the operations in order. Larger inputs use coarseDiff,
 * which only trims a common prefix and suffix.
 */
package com.seldaro.ai.util

/**
 * Above this many lines on either side, Myers' saved traces (up to n+m+1 arrays of 2(n+m)+1 ints)
 * would be too large.
 */
private const val LARGE_DIFF_THRESHOLD = 10_000

/**
 * split keeps empty pieces: "" becomes [""] so diffLines("", "") yields [Equal("")], and a
 * trailing newline adds a final "" line.
 */
fun diffLines(oldText: String, newText: String): List<com.seldaro.ai.util.DiffOp> =
    diffLines(oldText.split("\n"), newText.split("\n"))

fun diffLines(old: List<String>, new: List<String>): List<com.seldaro.ai.util.DiffOp> {
    if (old.isEmpty() && new.isEmpty()) return emptyList()
    if (old.isEmpty()) return new.map { com.seldaro.ai.util.DiffOp.Insert(it) }
    if (new.isEmpty()) return old.map { com.seldaro.ai.util.DiffOp.Delete(it) }
    if (old == new) return old.map { com.seldaro.ai.util.DiffOp.Equal(it) }

    if (old.size > LARGE_DIFF_THRESHOLD || new.size > LARGE_DIFF_THRESHOLD) {
        return coarseDiff(old, new)
    }

    return myersDiff(old, new)
}

// Myers' O(ND) diff: records the V array per edit distance d for later backtracking.
private fun myersDiff(a: List<String>, b: List<String>): List<com.seldaro.ai.util.DiffOp> {
    val n = a.size
    val m = b.size
    // n+m edits (delete all, insert all) always suffice; offset shifts diagonals k in -maxD..maxD
    // to array indices.
    val maxD = n + m
    val offset = maxD
    val vSize = 2 * maxD + 1
    val trace = ArrayList<IntArray>(maxD + 1)
    val v = IntArray(vSize)
    var foundD = -1

    outer@ for (d in 0..maxD) {
        var k = -d
        while (k <= d) {
            // Choose whether to reach diagonal k by a move down from k+1 (an insertion, x
            // unchanged) or a move right from k-1 (a deletion, x+1), taking whichever reaches
            // further.
            val x = if (k == -d || (k != d && v[k - 1 + offset] < v[k + 1 + offset])) {
                v[k + 1 + offset]
            } else {
                v[k - 1 + offset] + 1
            }
            var xi = x
            var yi = x - k
            // Follow the diagonal of matching lines as far as it goes.
            while (xi < n && yi < m && a[xi] == b[yi]) {
                xi++
                yi++
            }

            v[k + offset] = xi

            // Both ends reached: save this round's V too, since backtrack reads trace[foundD].
            if (xi >= n && yi >= m) {
                foundD = d
                trace.add(v.clone())
                return backtrack(a, b, trace, foundD, offset)
            }
            k += 2
        }
        trace.add(v.clone())
    }

    return coarseDiff(a, b)
}

// Walks the recorded traces from the end back to the start, building the edit script.
private fun backtrack(
    a: List<String>,
    b: List<String>,
    trace: List<IntArray>,
    foundD: Int,
    offset: Int
): List<com.seldaro.ai.util.DiffOp> {
    val ops = ArrayDeque<com.seldaro.ai.util.DiffOp>()
    var x = a.size
    var y = b.size

    for (d in foundD downTo 1) {
        // V from the previous round tells where the path to this diagonal came from.
        val v = trace[d - 1]
        val k = x - y

        // Same down-or-right choice as the forward pass, so the path is rebuilt exactly as it was
        // found.
        val prevK = if (k == -d || (k != d && v[k - 1 + offset] < v[k + 1 + offset])) {
            k + 1
        } else {
            k - 1
        }

        val prevX = v[prevK + offset]
        val prevY = prevX - prevK

        // Undo the matching-line stretch that followed the single edit of round d.
        while (x > prevX && y > prevY) {
            ops.addFirst(com.seldaro.ai.util.DiffOp.Equal(a[x - 1]))
            x--
            y--
        }

        // Exactly one coordinate is one past prev: an x step deletes a[prevX], a y step inserts
        // b[prevY].
        if (x > prevX) {
            ops.addFirst(com.seldaro.ai.util.DiffOp.Delete(a[prevX]))
            x--
        } else if (y > prevY) {
            ops.addFirst(com.seldaro.ai.util.DiffOp.Insert(b[prevY]))
            y--
        }
    }

    // Remaining matches form the initial snake of round 0.
    while (x > 0 && y > 0) {
        ops.addFirst(com.seldaro.ai.util.DiffOp.Equal(a[x - 1]))
        x--
        y--
    }
    while (x > 0) {
        ops.addFirst(com.seldaro.ai.util.DiffOp.Delete(a[x - 1]))
        x--
    }
    while (y > 0) {
        ops.addFirst(com.seldaro.ai.util.DiffOp.Insert(b[y - 1]))
        y--
    }

    return ops.toList()
}

/**
 * Fallback for oversized texts: single shared prefix + suffix, middle = delete-then-insert.
 */
private fun coarseDiff(a: List<String>, b: List<String>): List<com.seldaro.ai.util.DiffOp> {
    val n = a.size
    val m = b.size

    var prefix = 0
    val maxPrefix = n.coerceAtMost(m)
    while (prefix < maxPrefix && a[prefix] == b[prefix]) prefix++

    var suffix = 0
    // Bounding by what prefix left stops suffix from reusing lines: a=[x,y,x], b=[x,x] gives
    // prefix 1, suffix 1, Delete(y).
    val maxSuffix = (n - prefix).coerceAtMost(m - prefix)
    while (suffix < maxSuffix && a[n - 1 - suffix] == b[m - 1 - suffix]) suffix++

    val ops = ArrayList<com.seldaro.ai.util.DiffOp>(prefix + suffix + kotlin.math.abs(n - m) + maxOf(n, m).coerceAtMost(8))
    for (i in 0 until prefix) ops.add(com.seldaro.ai.util.DiffOp.Equal(a[i]))
    // The whole middle is emitted as deletes followed by inserts, with no matching inside it.
    for (i in prefix until (n - suffix)) ops.add(com.seldaro.ai.util.DiffOp.Delete(a[i]))
    for (j in prefix until (m - suffix)) ops.add(com.seldaro.ai.util.DiffOp.Insert(b[j]))
    for (i in (n - suffix) until n) ops.add(com.seldaro.ai.util.DiffOp.Equal(a[i]))
    return ops
}
