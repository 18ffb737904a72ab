package com.seldaro.ai.ai

/**
 * Normalized license taxonomy. [requiresAcceptance] tells whether the
 * user has to accept the license before install.
 *
 * Source-specific license slugs (e.g. HuggingFace's `cc-by-nc-4.0`)
 * collapse into one of these. If we don't recognise the slug we stamp
 * [UNKNOWN], which requires acceptance.
 */
enum class ModelLicense(
    /** Short human label shown on the chip. */
    val display: String,
    /** `true` = the user must accept the license before install. */
    val requiresAcceptance: Boolean,
    /** Public license URL, if any. */
    val url: String? = null,
) {
    /** Apache 2.0 — fully permissive, no acceptance needed. */
    APACHE_2("Apache-2.0", requiresAcceptance = false, url = "https://www.apache.org/licenses/LICENSE-2.0"),

    /** MIT — permissive, no acceptance needed. */
    MIT("MIT", requiresAcceptance = false, url = "https://opensource.org/license/mit"),

    /** Meta's Llama Community license. */
    LLAMA_COMMUNITY("Llama Community", requiresAcceptance = true, url = "https://www.llama.com/llama3/license/"),

    /** Gemma Terms of Use. */
    GEMMA("Gemma", requiresAcceptance = true, url = "https://ai.google.dev/gemma/terms"),

    /** Qwen / Tongyi Qianwen. */
    QWEN("Qwen", requiresAcceptance = false, url = "https://huggingface.co/Qwen"),

    /** Qwen Research License — research/non-commercial only. */
    QWEN_RESEARCH("Qwen Research (non-commercial)", requiresAcceptance = true, url = "https://huggingface.co/Qwen/Qwen2.5-Coder-3B-Instruct-GGUF/blob/main/LICENSE"),

    /** Creative Commons BY — permissive with attribution. */
    CC_BY("CC-BY", requiresAcceptance = false, url = "https://creativecommons.org/licenses/by/4.0/"),

    /** Creative Commons BY-NC-* — non-commercial / no-derivatives. */
    CC_RESTRICTED("CC (NonCommercial / NoDerivatives)", requiresAcceptance = true, url = "https://creativecommons.org/licenses/"),

    /** Generic gate — used when the source explicitly gates the repo. */
    GATED("Gated — acceptance required", requiresAcceptance = true),

    /** Custom / proprietary — needs explicit acceptance. */
    PROPRIETARY("Proprietary", requiresAcceptance = true),

    /** Unknown — requires acceptance. */
    UNKNOWN("Unknown license", requiresAcceptance = true),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Best-effort slug → bucket mapping: a small alias map, then
         * substring matching for anything else.
         */
        fun fromSlug(slug: String?): ModelLicense = when (slug?.lowercase()?.trim()) {
            // Matching runs on the lowercased, trimmed slug, so "MIT" and " mit " both map to MIT,
            // and whitespace-only input lands here as empty.
            null, "", "unknown", "other" -> UNKNOWN
            "apache-2.0", "apache2.0", "apache" -> APACHE_2
            "mit" -> MIT
            "llama-community", "llama3", "llama3.1", "llama3.2", "llama3.3", "llama2" -> LLAMA_COMMUNITY
            "gemma" -> GEMMA
            "qwen", "tongyi-qianwen" -> QWEN
            "qwen-research", "qwen-research-license" -> QWEN_RESEARCH
            "cc-by", "cc-by-4.0", "cc-by-sa-4.0" -> CC_BY
            else -> fuzzyMatch(slug.lowercase().trim())
        }

        /**
         * Fallback for slugs outside the alias list; anything it can't place becomes UNKNOWN,
         * which still forces acceptance.
         */
        private fun fuzzyMatch(slug: String): ModelLicense = when {
            // Must run before the cc-by check: "cc-by-nc-4.0" contains both, and the restriction
            // has to win so acceptance is required.
            slug.contains("-nc") || slug.contains("-nd") -> CC_RESTRICTED
            // Catches CC-BY variants without an alias, e.g. "cc-by-sa-3.0" maps to CC_BY.
            slug.contains("cc-by") -> CC_BY
            else -> UNKNOWN
        }
    }
}
