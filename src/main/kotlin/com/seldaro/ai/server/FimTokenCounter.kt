/*
 * Wraps a FIMPromptBuilder as a plain (String) -> Int function whose result is the builder's token
 * estimate for the text.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.FIMPromptBuilder

private class FimTokenCounter(private val promptBuilder: FIMPromptBuilder) : (String) -> Int {
    override fun invoke(text: String): Int = promptBuilder.estimateTokenCount(text)
}
