/*
 * Returns processed divided by total as a fraction, e.g. 3 of 4 gives 0.75; a total of 0 or less
 * yields 0f instead of dividing.
 */
package com.seldaro.ai.viewmodel

// ─── Indexing progress ────────────────────────────────────────────────────────
internal fun indexingProgressPercent(processed: Int, total: Int): Float = if (total > 0)
    processed.toFloat() / total else 0f
