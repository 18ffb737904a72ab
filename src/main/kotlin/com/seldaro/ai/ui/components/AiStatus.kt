package com.seldaro.ai.ui.components

/**
 * Semantic status values.
 */
enum class AiStatus {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    Success,
    Warning,
    Danger,
    Info,
    Neutral,
}
