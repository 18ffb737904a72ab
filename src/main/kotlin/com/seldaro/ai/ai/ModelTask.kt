package com.seldaro.ai.ai

/**
 * Model task — what the downloaded model is designed to do.
 */
enum class ModelTask {
    /**
     * Every catalog entry carries exactly one of these; it is never null.
     */
    CHAT,
    COMPLETION,
    EMBEDDING,
    RERANKER,
    CLASSIFIER,
    SUMMARIZER,
    VISION,
}
