package com.seldaro.ai.training.runtime

/** One device from `llama-cli --list-devices`. */
data class LlamaDevice(val id: String, val description: String) {
    /** "NVIDIA GeForce RTX 3090 (24111 MiB, 23774 MiB free)" -> "NVIDIA GeForce RTX 3090". */
    val name: String
        get() = MEMORY_SUFFIX.replace(description, "").trim()

    /** The "id: name" form, e.g. "Vulkan0: NVIDIA GeForce RTX 3090". */
    val line: String
        get() = "$id: $name"

    /**
     * Compiled once and shared by all devices; a description without a MiB tail gives its trimmed
     * self as name.
     */
    private companion object {
        // Only the memory tail is stripped — a device NAME may itself contain parentheses
        // (e.g. "ROCm0 (AMD Radeon RX 7900 XTX (gfx1100))"), and those belong to the name.
        val MEMORY_SUFFIX = Regex("""\s*\([^()]*\bMiB\b[^()]*\)\s*$""")
    }
}
