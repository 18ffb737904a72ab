package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.ProvisionProgress

/**
 * One observable phase of a provisioning run. The wire string is the step name carried by
 * the [ProvisionProgress.Step] events.
 */
enum class ProvisionStep(val wire: String) {
    /** Pre-flight checks. */
    ADMISSION("admission"),

    /** Fetch of the uv binary. */
    UV("uv"),

    /** Fetch of the managed CPython. */
    PYTHON("python"),

    /** The trainer payload. */
    TRAINER("trainer"),

    /** Creating the venv. */
    VENV("venv"),

    /** Installing the pinned lock into the venv. */
    SYNC("sync"),

    /** Stack assertions before the first real train. */
    ASSERT("assert"),

    /** The llama.cpp tooling. */
    LLAMA("llama"),

    /** Model conversion. */
    CONVERT("convert"),

    /** The probe run before first train. */
    PROBE("probe"),

    /** Ledger write + publish. */
    RECORD("record"),
    /**
     * Declaration order sets each step's reported position. Reordering moves positions, and adding
     * a step changes the total.
     */
    ;

    /** A progress event for this step: its position among all steps, plus [message]. */
    fun progress(message: String? = null): ProvisionProgress.Step =
        ProvisionProgress.Step(wire, ordinal, entries.size, message)
}
