package com.seldaro.ai.server

/** Post-processing pipeline: strip special tokens, trim trailing whitespace. */
object CompletionPostProcessor {
    private val SPECIAL_TOKENS = listOf(
        "<|fim_prefix|>", "<|fim_suffix|>", "<|fim_middle|>",
        "<|im_start|>", "<|im_end|>", "<|endoftext|>", "<|end|>",
    )

    fun process(raw: String): String {
        var s = raw
        // Tokens go before trimming, so "a \n<|end|>" ends as "a".
        for (t in SPECIAL_TOKENS) s = s.replace(t, "")

        // Strip trailing whitespace.
        s = s.trimEnd()

        // Drop a single leading newline.
        if (s.startsWith("\n")) s = s.removePrefix("\n")

        return s
    }
}
