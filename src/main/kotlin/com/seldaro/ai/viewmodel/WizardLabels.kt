/*
 * Turns the identifiers used for backends, objectives, adapters, dataset formats, artifacts and
 * presets into display text. Every function returns the identifier itself when it has no mapping,
 * so unknown ids still appear, just unlabelled.
 */
package com.seldaro.ai.viewmodel

object WizardLabels {

    /**
     * Matching is exact and case-sensitive, so an id differing only in case falls through to the
     * raw id.
     */
    fun backend(id: String): String = when (id) {
        "auto" -> "Automatic"
        "mlx" -> "MLX (Apple silicon)"
        "hf-cuda" -> "CUDA"
        "hf-rocm" -> "ROCm"
        "hf-cpu" -> "CPU (opt-in)"
        else -> id
    }

    fun objective(id: String): String = when (id) {
        "sft" -> "SFT — supervised fine-tuning"
        "dpo" -> "DPO — preference pairs"
        "orpo" -> "ORPO — preference, no reference model"
        "kto" -> "KTO — thumbs up / down"
        else -> id
    }

    fun adapter(id: String): String = when (id) {
        "lora" -> "LoRA"
        "qlora" -> "QLoRA (4-bit base)"
        "dora" -> "DoRA"
        "full" -> "Full fine-tune"
        else -> id
    }

    fun format(id: String): String = when (id) {
        "text" -> "Plain text"
        "alpaca" -> "Alpaca"
        "chat" -> "Chat (messages)"
        "prompt_completion" -> "Prompt → completion"
        "preference" -> "Preference pairs"
        "unpaired_preference" -> "Unpaired preference"
        else -> id
    }

    /**
     * Only gguf_q4_k_m carries a usage hint in its label; the other quantization ids are shown by
     * their type name alone.
     */
    fun artifact(id: String): String = when (id) {
        "merged_hf" -> "Merged weights (HF)"
        "adapter" -> "Adapter (LoRA weights)"
        "gguf_f16" -> "GGUF f16"
        "gguf_bf16" -> "GGUF bf16"
        "gguf_lora" -> "GGUF LoRA adapter"
        "gguf_q8_0" -> "GGUF q8_0"
        "gguf_q6_k" -> "GGUF q6_k"
        "gguf_q5_k_m" -> "GGUF q5_k_m"
        "gguf_q4_k_m" -> "GGUF q4_k_m (chat)"
        else -> id
    }

    fun preset(id: String): String = when (id) {
        "balanced" -> "Balanced"
        "quick" -> "Quick"
        "thorough" -> "Thorough"
        else -> id
    }
}
