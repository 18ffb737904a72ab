package com.seldaro.ai.training

/**
 * Phase identifiers for each JobKind, kept as plain strings.
 */
object JobPhases {
    // Common — phases of a job that is still queued.
    const val WAITING = "waiting"
    /**
     * These awaiting phases plus WAITING make up QUEUED_PHASES.
     */
    const val AWAITING_RUNTIME = "awaiting_runtime"
    const val AWAITING_GPU = "awaiting_gpu"
    const val AWAITING_MEMORY = "awaiting_memory"

    // Train-kind phases
    const val PREPARE_DATA = "prepare_data"
    const val LOAD_BASE = "load_base"
    const val BASELINE_EVAL = "baseline_eval"
    /**
     * Same string as JobKind.TRAIN.wire, so a bare string cannot tell phase from kind.
     */
    const val TRAIN = "train"
    const val SAVE = "save"
    const val MERGE = "merge"
    const val CONVERT = "convert"
    const val QUANTIZE = "quantize"
    const val VERIFY = "verify"
    const val FINAL_EVAL = "final_eval"
    const val SAMPLES = "samples"

    // Export-kind phases — re-uses Train's merge/convert/quantize/verify.

    // Provision-kind phases
    const val ADMISSION = "admission"

    // Import-kind phases
    const val HASHING = "hashing"
    const val COPYING = "copying"
    const val PROMOTING = "promoting"

    // Eval-kind phases
    const val LOADING = "loading"
    const val GENERATING = "generating"

    /** Phases of a job that is queued, not yet running. */
    val QUEUED_PHASES: List<String> = listOf(
        WAITING,
        AWAITING_RUNTIME,
        AWAITING_GPU,
        AWAITING_MEMORY,
    )

    /** Train phase list. */
    val TRAIN_PHASES: List<String> = listOf(
        PREPARE_DATA,
        LOAD_BASE,
        BASELINE_EVAL,
        TRAIN,
        SAVE,
        MERGE,
        CONVERT,
        QUANTIZE,
        VERIFY,
        FINAL_EVAL,
        SAMPLES,
    )

    /** Export phase list — Train's merge/convert/quantize/verify. */
    val EXPORT_PHASES: List<String> = listOf(
        MERGE,
        CONVERT,
        QUANTIZE,
        VERIFY,
    )

    /** The initial phase per kind. */
    fun first(kind: JobKind): String = when (kind) {
        // The when has no else, so adding a JobKind will not compile until it is given a first
        // phase here.
        JobKind.TRAIN -> PREPARE_DATA
        // Matches the head of EXPORT_PHASES, as PREPARE_DATA does for TRAIN_PHASES; keep them
        // aligned if either list changes.
        JobKind.EXPORT -> MERGE
        JobKind.PROVISION -> ADMISSION
        JobKind.IMPORT -> HASHING
        JobKind.EVAL -> LOADING
    }
}
