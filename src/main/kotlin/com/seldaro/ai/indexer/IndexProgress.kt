package com.seldaro.ai.indexer

data class IndexProgress(
    val totalFiles: Int,
    val processedFiles: Int,
    val currentFile: String,
    val newFiles: Int,
    val updatedFiles: Int,
    val removedFiles: Int,
    val unchangedFiles: Int,
    /** Count of files whose processing failed this pass. */
    val failedFiles: Int = 0,
    /** Count of files that were deliberately NOT indexed this pass. */
    val skippedFiles: Int = 0,
    /**
     * Per-[SkipReason] accounting of why [skippedFiles] happened. May be
     * empty. [summary] only reports counts that are non-zero, so a reason
     * that never occurred in this pass never clutters the summary text.
     */
    val skipsByReason: Map<SkipReason, Int> = emptyMap(),
) {
    /**
     * With no files counted this gives 0.0 rather than the NaN that 0/0 would give; 3 of 4
     * processed gives 0.75.
     */
    val fraction: Double get() = if (totalFiles > 0) processedFiles.toDouble() / totalFiles else 0.0

    /** Short human-readable summary of this pass. */
    val summary: String
        get() {
            val base = "$newFiles new, $updatedFiles updated, $removedFiles removed, $unchangedFiles unchanged"
            val skippedPart = skippedSuffix
            val failedPart = if (failedFiles > 0) ", $failedFiles failed" else ""
            return base + skippedPart + failedPart
        }

    /**
     * Skip suffix for [summary], with a per-reason breakdown sorted by
     * count, e.g. ", 12 skipped (node_modules 8, binary 4)". When
     * [skipsByReason] holds a single reason only its label is shown,
     * without a count. Empty when nothing was skipped.
     */
    internal val skippedSuffix: String
        get() {
            // A zero or negative total hides the suffix even if skipsByReason still has entries.
            if (skippedFiles <= 0) return ""
            // Zero counts are dropped, and the stable sort keeps map order among equal counts.
            val nonZero = skipsByReason.filterValues { it > 0 }.entries.sortedByDescending { it.value }
            // The single-reason check uses the whole map size, so zero-valued keys still count
            // toward it and bring the counts back.
            val detail = nonZero.joinToString(", ") { (reason, count) ->
                if (skipsByReason.size == 1) reason.label else "${reason.label} $count"
            }
            // If every reason count is zero, only the total is shown, e.g. ", 5 skipped".
            return if (detail.isEmpty()) ", $skippedFiles skipped" else ", $skippedFiles skipped ($detail)"
        }
}
