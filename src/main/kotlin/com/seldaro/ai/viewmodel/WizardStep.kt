package com.seldaro.ai.viewmodel

/**
 * The wizard's steps, in the order a person makes the decisions.
 *
 * Review is last and takes every pointer that no other step owns.
 */
enum class WizardStep(
    val number: Int,
    val title: String,
    /** JSON pointers this step owns. */
    val pointers: List<String>,
) {
    /**
     * OPEN_SPEC and REVIEW claim nothing, so owning never returns OPEN_SPEC.
     */
    OPEN_SPEC(0, "Open spec", emptyList()),
    WHERE(1, "Where", listOf("/runtime")),
    BASE_MODEL(2, "Base model", listOf("/base_model", "/init_adapter")),
    DATASET(3, "Dataset", listOf("/dataset")),
    METHOD(4, "Method", listOf("/method")),
    SETTINGS(
        5,
        "Settings",
        listOf(
            "/hyperparameters",
            "/evaluation/eval_every_steps",
            "/evaluation/baseline",
            "/evaluation/gate",
            "/checkpointing",
        ),
    ),
    OUTPUT(6, "Output", listOf("/output", "/evaluation/samples")),
    REVIEW(7, "Review", emptyList()),
    ;

    /** The step after this one, or null on [REVIEW]. */
    val next: WizardStep? get() = entries.getOrNull(ordinal + 1)

    /** The step before this one, or null on [OPEN_SPEC]. */
    val previous: WizardStep? get() = entries.getOrNull(ordinal - 1)

    /** True when [pointer] is this step's, or nested inside one of its subtrees. */
    fun owns(pointer: String): Boolean = pointers.any { owned ->
        pointer == owned || pointer.startsWith("$owned/")
    }

    companion object {
        /** The first step that owns [pointer]; anything no step claims lands on review. */
        fun owning(pointer: String): WizardStep =
            entries.firstOrNull { it.owns(pointer) } ?: REVIEW
    }
}
