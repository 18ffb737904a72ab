package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.llama.GenerationParams
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingException

/**
 * [CompareGenerator] backed by the [InferenceRouter]: [InferenceRouter.engineFor] hands back a
 * loaded engine, which this class uses for greedy generation and never unloads.
 */
class RouterCompareGenerator(private val router: InferenceRouter) : CompareGenerator {
    override suspend fun generate(
        modelId: String,
        messages: List<PromptMessage>,
        maxNewTokens: Int,
    ): GeneratedText {
        val engine =
            try {
                router.engineFor(modelId)
            } catch (e: ModelLoadException) {
                // surface the router's typed load failure as the compare's failure
                throw TrainingException(e.code, e.message ?: e.code, e.hint, false)
            }
        val text = StringBuilder()
        var tokens = 0L
        // The prompt is rendered as ChatML, whose turn terminator is the same <|im_end|> passed
        // below as the stop string.
        engine.generate(
            ChatMl.render(messages),
            // temperature 0.0 + top-k 1: greedy/deterministic output
            GenerationParams(maxNewTokens, 0.0f, 1, 1.0f, listOf("<|im_end|>")),
        ).collect { token ->
            // only tokens carrying text are appended and counted
            if (token.text.isNotEmpty()) {
                text.append(token.text)
                tokens++
            }
        }
        // If the stop marker arrived as text, it was appended and counted. It is stripped here,
        // but the token count still includes it.
        return GeneratedText(text.toString().removeSuffix("<|im_end|>").trimEnd(), tokens)
    }
}
