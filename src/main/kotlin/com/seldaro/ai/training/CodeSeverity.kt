/*
 * Defines two severity levels; declaration order gives ERROR ordinal 0 and WARNING ordinal 1.
 */
package com.seldaro.ai.training

enum class CodeSeverity {
    ERROR,
    WARNING,
}
