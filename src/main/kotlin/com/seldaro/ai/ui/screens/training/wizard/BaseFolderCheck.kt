package com.seldaro.ai.ui.screens.training.wizard

// ── base-folder completeness ──────────────────────────────────────────────────

object BaseFolderCheck {
    /** Human names of the files a local folder must contain to train. */
    fun missing(fileNames: List<String>): List<String> {
        val names = fileNames.toSet()
        // An empty result means the folder passes. Each missing requirement adds one entry.
        return buildList {
            if ("config.json" !in names) add("config.json")
            // Any file ending in .safetensors satisfies the weights check, so sharded weights
            // count too.
            if (names.none { it.endsWith(".safetensors") }) {
                add("*.safetensors weights")
            }
            // Either tokenizer file is enough.
            val hasTokenizer = "tokenizer.json" in names || "tokenizer.model" in names
            if (!hasTokenizer) add("tokenizer.json or tokenizer.model")
            // A GGUF-only folder can't be trained — say why plainly.
            if (names.any { it.endsWith(".gguf") } && names.none { it.endsWith(".safetensors") }) {
                add("(this looks like a GGUF folder — GGUF files cannot be trained; import the HF checkpoint)")
            }
        }
    }
}
