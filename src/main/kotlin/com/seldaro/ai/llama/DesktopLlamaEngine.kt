/*
 * Runs one llama.cpp model in-process through the kherud bindings and publishes its loaded flag,
 * model id and last error as StateFlows. load and unload take a shared mutex and do native work on
 * the IO dispatcher; load skips work when the reload key matches, otherwise it releases the old
 * model, preflights the file and builds a new LlamaModel. generate and chat return cold flows that
 * read the model when collected and stream text through one helper. That helper records the active
 * iterator so a release can cancel an in-flight generation.
 */
package com.seldaro.ai.llama

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.inference.TemplateMessages
import de.kherud.llama.InferenceParameters
import de.kherud.llama.LlamaIterator
import de.kherud.llama.LlamaModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop in-process inference via kherud/java-llama.cpp.
 */
class DesktopLlamaEngine(
    private val os: DesktopOs = DesktopOs.current(),
) : LlamaEngine {

    override val isSupported: Boolean = true

    private val _isLoaded = MutableStateFlow(false)
    override val isLoaded: StateFlow<Boolean> = _isLoaded.asStateFlow()

    private val _loadedModelId = MutableStateFlow<String?>(null)
    override val loadedModelId: StateFlow<String?> = _loadedModelId.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    override val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * These are written by load, unload and release under loadMutex, but read without it by
     * generate, chat and backendLabel, so Volatile makes a new value visible to those readers at
     * once; activeIterator is also written by stream.
     */
    @Volatile private var model: LlamaModel? = null
    @Volatile private var current: Loaded? = null
    @Volatile private var activeIterator: LlamaIterator? = null

    /**
     * The key decides whether a load call can be skipped; the config is kept for backendLabel and
     * for chat's LoRA, template and context settings.
     */
    private class Loaded(val key: KherudReloadKey, val config: LlamaConfig)

    /**
     * Null while nothing is loaded, because current is cleared on release.
     */
    override val backendLabel: String?
        get() = current?.let { "kherud/" + inProcessBackend(os, it.config) }

    private val loadMutex = Mutex()

    override suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig) {
        loadMutex.withLock {
            withContext(Dispatchers.IO) {
                val key = KherudReloadKey.of(modelId, config)
                val loaded = current
                // Both a matching key and a live model are required, so a cleared model always
                // forces a fresh load.
                if (loaded != null && loaded.key == key && model != null) {
                    Logger.i("LlamaEngine", "Model '$modelId' already loaded; skipping reload")
                    return@withContext
                }
                // The previous model is released before preflight, so it is gone even if the
                // preflight or the new load fails.
                releaseLocked()
                try {
                    KherudPreflight.check(modelFilePath, config)
                } catch (e: ModelLoadException) {
                    // Preflight errors are rethrown as they are, without classification, after
                    // being recorded in lastError.
                    _lastError.value = "Failed to load model: ${e.message}"
                    throw e
                }
                try {
                    val started = System.currentTimeMillis()
                    val newModel = LlamaModel(kherudModelParameters(modelFilePath, config))
                    val elapsed = System.currentTimeMillis() - started
                    // State is published only after the native constructor returns, so a failed
                    // load leaves isLoaded false and loadedModelId null.
                    model = newModel
                    current = Loaded(key, config)
                    _loadedModelId.value = modelId
                    _isLoaded.value = true
                    _lastError.value = null
                    Logger.i("LlamaEngine", "Loaded '$modelId' from $modelFilePath in ${elapsed}ms")
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    // Any failure, native Errors included, is classified and
                    // rethrown as a load exception.
                    val classified = classifyLoadFailure(t)
                    _lastError.value = "Failed to load model: ${classified.message}"
                    Logger.e("LlamaEngine", "load failed for $modelId (${classified.code})", t)
                    throw classified.toException(t)
                }
            }
        }
    }

    override fun generate(prompt: String, params: GenerationParams): Flow<LlamaToken> = flow {
        // The model is read when the flow is collected, not when generate is called.
        val m = model ?: error("LlamaEngine: no model loaded — call load() first.")
        val infer = InferenceParameters(prompt)
            .setNPredict(params.maxTokens)
            .setTemperature(params.temperature)
            .setTopK(params.topK)
            .setTopP(params.topP)
        if (params.stopSequences.isNotEmpty()) {
            infer.setStopStrings(*params.stopSequences.toTypedArray())
        }
        stream(m, infer) { piece ->
            emit(LlamaToken(text = piece, isFinal = false))
        }
        // The final marker token is emitted only after the stream ends normally; an error or
        // cancellation skips it.
        emit(LlamaToken(text = "", isFinal = true, finishReason = "stop"))
    }

    override fun chat(messages: List<ChatMessage>, params: ChatParams): Flow<String> {
        // Captured when chat is called, not when the returned flow is collected.
        val loaded = current
        // In-process adapters are fixed at load: a per-request scale is only
        // servable when it matches the load-time scales.
        params.loraScales?.let { requested ->
            val loadTime = loaded?.config?.loraAdapters ?: emptyList()
            // A mismatch returns a flow that throws when collected, so the error reaches the
            // collector rather than the caller of chat.
            if (!loadedScalesMatch(loadTime, requested)) {
                return flow {
                    throw ModelLoadException(
                        code = "sidecar_required",
                        message = "Per-request LoRA scales need the llama-server sidecar; " +
                            "the in-process engine applies adapters at load.",
                        hint = "Route this model through the inference router, which " +
                            "serves adapter A/B on the sidecar.",
                    )
                }
            }
        }
        // LoRA scales are applied at load time, not per request.
        val effective = params.copy(loraScales = null)
        // This branch is taken both when nothing is loaded and when the loaded config is not
        // templated.
        if (loaded == null || !loaded.config.templated) {
            // Untemplated models use the default chat implementation.
            return super.chat(messages, effective)
        }
        return flow {
            val m = model ?: error("LlamaEngine: no model loaded — call load() first.")
            val formatted = withContext(Dispatchers.IO) {
                m.applyTemplate(templateRequest(TemplateMessages.from(messages)))
            }
            // When maxTokens is null the prediction limit falls back to the load-time context
            // size; top-k and top-p come from the GenerationParams defaults.
            val infer = InferenceParameters(formatted)
                .setNPredict(effective.maxTokens ?: loaded.config.contextTokens)
                .setTemperature(effective.temperature)
                .setTopK(GenerationParams().topK)
                .setTopP(GenerationParams().topP)
            if (effective.stop.isNotEmpty()) {
                infer.setStopStrings(*effective.stop.toTypedArray())
            }
            stream(m, infer) { piece -> emit(piece) }
        }
    }

    override suspend fun unload() {
        loadMutex.withLock {
            withContext(Dispatchers.IO) { releaseLocked() }
        }
    }

    // Caller holds loadMutex. Cancels any in-flight generation before closing
    // the model.
    private fun releaseLocked() {
        // A failing cancel is swallowed so closing the model still goes ahead.
        runCatching { activeIterator?.cancel() }
        activeIterator = null
        model?.close()
        model = null
        current = null
        _isLoaded.value = false
        _loadedModelId.value = null
    }

    // Native calls run on IO; each hop is a cancellation point, and the iterator
    // is cancelled once the stream ends or fails.
    private suspend fun <T> FlowCollector<T>.stream(
        m: LlamaModel,
        infer: InferenceParameters,
        onText: suspend FlowCollector<T>.(String) -> Unit,
    ) {
        // Every native call is wrapped in its own withContext hop, so cancellation is checked
        // between tokens.
        val iter = withContext(Dispatchers.IO) { m.generate(infer).iterator() }
        activeIterator = iter
        try {
            while (true) {
                val hasNext = withContext(Dispatchers.IO) { iter.hasNext() }
                if (!hasNext) break
                val out = withContext(Dispatchers.IO) { iter.next() }
                val text = out.text
                // Empty pieces are dropped, so the callback only ever receives non-empty text.
                if (text.isNotEmpty()) onText(text)
            }
        } finally {
            // This runs on normal end, error and cancellation alike, so the native iterator is
            // stopped whenever collection stops.
            runCatching { iter.cancel() }
            // The identity check keeps this from clearing an iterator recorded by a newer stream
            // that started meanwhile.
            if (activeIterator === iter) activeIterator = null
        }
    }
}
