package com.seldaro.ai.viewmodel

/**
 * The one place the Hugging Face token convention lives: the env file path
 * (for the display string) and the environment variable name.
 */
object HuggingFaceTokenRules {
    const val ENV_NAME = "HUGGINGFACE_TOKEN"
    const val REMOTE_ENV_FILE = "~/.config/seldaro/seldaro.env"
    fun envFileLine(): String = "$ENV_NAME=<your Hugging Face token>"

    /**
     * This is a shape check only: after trimming, an `hf_` prefix, at least 23 characters and no
     * inner whitespace.
     */
    fun looksLikeToken(value: String): Boolean {
        val v = value.trim()
        return v.startsWith("hf_") && v.length >= 23 && v.none { it.isWhitespace() }
    }
}
