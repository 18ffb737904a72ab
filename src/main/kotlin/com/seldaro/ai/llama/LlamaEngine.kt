package com.seldaro.ai.llama

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.renderChatPrompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** A stable "offload unknown" source: its value stays null. */
private val UNKNOWN_OFFLOAD: StateFlow<Pair<Int, Int>?> = MutableStateFlow<Pair<Int, Int>?>(null).asStateFlow()
private const val CHATML_FAMILY = "chatml"

/**
 * On-device inference contract.
 */
interface LlamaEngine {
    /** Whether a real inference backend is available. */
    val isSupported: Boolean

    // `requiresLocalFile` means the engine reads a model file on this device.
    // Defaults to true.
    val requiresLocalFile: Boolean get() = true

    val isLoaded: StateFlow<Boolean>

    /** Id of the currently loaded model. */
    val loadedModelId: StateFlow<String?>

    /** Last load/generate error. */
    val lastError: StateFlow<String?>

    /**
     * LLM layers offloaded to the GPU, as `(gpuLayers, totalLayers)`, or null when unknown.
     * Defaults to a flow whose value stays null.
     */
    val offloadedLayers: StateFlow<Pair<Int, Int>?> get() = UNKNOWN_OFFLOAD

    /**
     * Human label of which compute backend serves the run, or null when not known.
     * Defaults to null.
     */
    val backendLabel: String? get() = null

    /**
     * Load the model at [modelFilePath] as [modelId].
     */
    suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig = LlamaConfig())

    /** Stream generation for [prompt]. */
    fun generate(prompt: String, params: GenerationParams = GenerationParams()): Flow<LlamaToken>

    /**
     * Chat with structured [messages]. The base impl renders the ChatML template, stops on
     * its `<|im_end|>` / `<|im_start|>` markers, and emits the text of each non-final,
     * non-empty token. Per-request LoRA scales are not supported here.
     */
    fun chat(
        messages: List<ChatMessage>,
        params: ChatParams = ChatParams(),
    ): Flow<String> {
        if (params.loraScales != null) {
            // Throwing inside flow defers the failure to collection, so callers see it where they
            // collect tokens, not when calling chat.
            return flow {
                throw UnsupportedOperationException(
                    "Per-request LoRA scales need the llama-server sidecar; " +
                        "this engine applies adapters at load.",
                )
            }
        }
        // The prompt is always rendered as ChatML, whatever model is loaded.
        val prompt = renderChatPrompt(CHATML_FAMILY, messages)
        // A null maxTokens falls back to the GenerationParams default. The ChatML markers stay
        // first in the stop list, and distinct drops any the caller repeats.
        val gen = GenerationParams(
            maxTokens = params.maxTokens ?: GenerationParams().maxTokens,
            temperature = params.temperature,
            stopSequences = (CHATML_STOP_SEQUENCES + params.stop).distinct(),
        )
        // The final token is dropped even if it carries text, and empty tokens never reach the
        // caller.
        return generate(prompt, gen).filter { !it.isFinal && it.text.isNotEmpty() }.map { it.text }
    }

    /** Release the loaded model. */
    suspend fun unload()

    companion object {
        // These must match the markers the ChatML template emits, or generation runs past a turn's
        // end.
        val CHATML_STOP_SEQUENCES = listOf("<|im_end|>", "<|im_start|>")
    }
}
