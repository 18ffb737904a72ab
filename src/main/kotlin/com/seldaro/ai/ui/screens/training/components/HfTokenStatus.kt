package com.seldaro.ai.ui.screens.training.components

/**
 * Where the Hugging Face token would come from: a HUGGINGFACE_TOKEN
 * environment variable wins, then the stored token, then the
 * conventional HF_TOKEN environment alias.
 */
enum class HfTokenStatus(val label: String) {
    STORED("stored"),
    ENVIRONMENT("from environment"),
    NOT_SET("not set"),
    ;

    companion object {
        const val HF_TOKEN_ALIAS = "HF_TOKEN"

        /**
         * [environmentHas] answers only "is this variable set?". Testable
         * with a fake.
         */
        fun of(stored: String?, environmentHas: (String) -> Boolean): HfTokenStatus = when {
            // Order matters: HUGGINGFACE_TOKEN beats a stored token, which beats the HF_TOKEN
            // alias.
            environmentHas("HUGGINGFACE_TOKEN") -> ENVIRONMENT
            // A null or blank stored token counts as none and falls through to the alias check.
            !stored.isNullOrBlank() -> STORED
            environmentHas(HF_TOKEN_ALIAS) -> ENVIRONMENT
            else -> NOT_SET
        }

        /** The environment variable NAME in use, for the status line. */
        fun environmentName(environmentHas: (String) -> Boolean): String =
            if (environmentHas("HUGGINGFACE_TOKEN")) "HUGGINGFACE_TOKEN" else HF_TOKEN_ALIAS
    }
}
