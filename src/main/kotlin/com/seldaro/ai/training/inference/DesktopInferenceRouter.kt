/*
 * Picks a runtime for a registered model and hands back an engine with that model loaded, keeping
 * at most one loaded model across both engines. Both route and engineFor use the same decide
 * rules, so a route answer matches what engineFor would load. A mutex serializes loading and
 * unloading, and each change to the active engine is published through the two state flows.
 */
package com.seldaro.ai.training.inference

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.inference.RouteDecision
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.llama.LlamaConfig
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.training.FailureCodes
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Private to this file, so only declarations in this file can use it.
 */
private const val TAG = "InferenceRouter"

/**
 * The desktop [InferenceRouter]: a registered GGUF model goes to the llama-server sidecar when the
 * llama.cpp runtime is installed, else to the in-process kherud engine when this host has its
 * native library and knows the model's architecture. One model is loaded at a time.
 */
class DesktopInferenceRouter(
    private val registry: LocalModelRegistry,
    private val inProcess: LlamaEngine,
    private val sidecar: LlamaEngine? = null,
    private val toolchain: LlamaToolchain? = null,
    private val host: InferenceHost = InferenceHost.current(),
) : InferenceRouter {

    /**
     * Held by engineFor, unloadAll and unloadForBudget; unloadLocked assumes the caller already
     * holds it. loadedBy reads without it.
     */
    private val lock = Mutex()
    /**
     * The runtime and engine that took the last successful load, or null after an unload.
     */
    private var active: Pair<InferenceRuntime, LlamaEngine>? = null

    private val _loadedModelId = MutableStateFlow<String?>(null)
    override val loadedModelId: StateFlow<String?> = _loadedModelId.asStateFlow()

    private val _loadedModelBytes = MutableStateFlow(0L)
    override val loadedModelBytes: StateFlow<Long> = _loadedModelBytes.asStateFlow()

    override suspend fun route(modelId: String): RouteDecision {
        val record = registry.get(modelId)
            ?: return RouteDecision.Refused(FailureCodes.MODEL_NOT_FOUND, "No model '$modelId' is registered.")
        return decide(record)
    }

    /**
     * Checks run in order: a non-GGUF record is refused first, the sidecar wins whenever it and
     * toolchain paths both exist, and otherwise in-process needs the native library. A record with
     * a null arch counts as supported, so it still goes in-process.
     */
    private fun decide(record: LocalModelRecord): RouteDecision {
        if (!record.isRunnableGguf()) {
            return RouteDecision.Refused(
                "not_chat_loadable",
                "'${record.displayName}' is a ${record.kind.wire} in ${record.format.wire} format, not a runnable GGUF model.",
            )
        }
        if (sidecar != null && toolchain?.paths() != null) return RouteDecision.Sidecar("llama.cpp runtime installed")
        val arch = record.arch
        if (host.hasKherudNative && (arch == null || KherudArchList.supports(arch))) {
            return RouteDecision.InProcess("no llama.cpp runtime installed")
        }
        return RouteDecision.Refused(
            FailureCodes.INFERENCE_RUNTIME_MISSING,
            "'${record.displayName}' needs the llama.cpp inference runtime" +
                (if (host.hasKherudNative) " for the '$arch' architecture." else " on this host."),
            FailureCodes.remedy(FailureCodes.INFERENCE_RUNTIME_MISSING),
        )
    }

    override suspend fun engineFor(modelId: String): LlamaEngine = lock.withLock {
        val record = registry.get(modelId)
            ?: throw ModelLoadException(FailureCodes.MODEL_NOT_FOUND, "No model '$modelId' is registered.")
        // The sidecar!! cannot fail here, since decide returns Sidecar only when sidecar is
        // non-null.
        val (runtime, engine) = when (val decision = decide(record)) {
            is RouteDecision.Sidecar -> InferenceRuntime.SIDECAR to sidecar!!
            is RouteDecision.InProcess -> InferenceRuntime.IN_PROCESS to inProcess
            is RouteDecision.Refused -> throw ModelLoadException(decision.code, decision.message, decision.hint)
            is RouteDecision.Remote -> throw ModelLoadException(InferenceCodes.SIDECAR_REQUIRED, "'$modelId' is served remotely.")
        }
        val current = active
        // Switching between engines unloads the old one first, so two engines never hold models at
        // once. Staying on the same engine skips this, and its load call replaces the model.
        if (current != null && current.second !== engine) unloadLocked()
        // Skips reloading when this engine already reports this model as loaded.
        if (engine.loadedModelId.value != record.id || !engine.isLoaded.value) {
            Logger.i(TAG, "Loading '${record.id}' on ${runtime.wire}")
            engine.load(record.id, record.path, LlamaConfig(useJinja = record.hasChatTemplate))
        }
        active = runtime to engine
        _loadedModelId.value = record.id
        // When the record has no sizeBytes, the file's length on disk is used instead. File.length
        // gives 0 for a missing file.
        _loadedModelBytes.value = record.sizeBytes ?: File(record.path).length()
        engine
    }

    override suspend fun unloadAll() = lock.withLock { unloadLocked() }

    override suspend fun unloadForBudget(bytesNeeded: Long): Boolean = lock.withLock {
        val freed = _loadedModelBytes.value
        // Unloads only if that frees enough. For example, with 4 GB loaded and 6 GB needed it
        // returns false, and the model stays loaded.
        if (active == null || freed < bytesNeeded) return@withLock false
        unloadLocked()
        true
    }

    /** The wire name of the runtime holding [modelId], or null when it isn't loaded. */
    fun loadedBy(modelId: String): String? =
        active?.takeIf { _loadedModelId.value == modelId }?.first?.wire

    /**
     * Resets the flows to null and 0 even when nothing was active.
     */
    private suspend fun unloadLocked() {
        active?.second?.unload()
        active = null
        _loadedModelId.value = null
        _loadedModelBytes.value = 0L
    }
}
