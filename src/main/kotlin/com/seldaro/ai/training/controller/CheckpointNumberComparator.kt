package com.seldaro.ai.training.controller

import java.io.File

/** Orders checkpoint dirs by numeric N in `checkpoint-N` (lexical would mis-sort e.g. 9 vs 10). */
internal class CheckpointNumberComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // An unparsable suffix becomes -1, so it sorts before checkpoint-0 and ties with others
        // like it.
        val ai = a.name.substringAfter("checkpoint-").toLongOrNull() ?: -1L
        val bi = b.name.substringAfter("checkpoint-").toLongOrNull() ?: -1L
        return ai.compareTo(bi)
    }
}
