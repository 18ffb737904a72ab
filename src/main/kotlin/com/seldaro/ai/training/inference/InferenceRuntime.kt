package com.seldaro.ai.training.inference

/**
 * Which desktop runtime drives inference. [wire] is the string form of each value.
 */
enum class InferenceRuntime(val wire: String) {
    /**
     * The wire strings, not the enum names, are the string form, so renaming a constant leaves its
     * wire value unchanged.
     */
    SIDECAR("sidecar"),
    IN_PROCESS("in_process"),
}
