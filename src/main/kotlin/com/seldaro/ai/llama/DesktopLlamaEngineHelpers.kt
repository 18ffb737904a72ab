package com.seldaro.ai.llama

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.inference.ClassifiedLoadError
import com.seldaro.ai.training.inference.KherudArchList
import com.seldaro.ai.training.inference.LoadErrorClassifier
import com.seldaro.ai.training.inference.TemplateMessage
import de.kherud.llama.InferenceParameters
import de.kherud.llama.ModelParameters
import de.kherud.llama.Pair

private const val TAG = "LlamaEngine"

/** Whether the config asks for template rendering (jinja or an explicit chat template). */
val LlamaConfig.templated: Boolean
  get() = useJinja || chatTemplate != null

/** The backend build used in-process: the OS-specific pick when GPU layers are requested, otherwise CPU. */
fun inProcessBackend(os: DesktopOs, config: LlamaConfig): String =
  if (config.gpuLayers != 0) KherudArchList.backendFor(os) else "cpu"

/**
 * True when every requested index refers to a loaded adapter and each loaded adapter's scale equals the
 * requested one (an index that isn't requested is expected at scale 0).
 */
fun loadedScalesMatch(loaded: List<LoraAdapter>, requested: Map<Int, Float>): Boolean {
  // With two adapters loaded, {2: 1f} fails here because it names an index that is not loaded.
  if (requested.keys.any { it !in loaded.indices }) return false
  // With two adapters loaded, {0: 1f} matches only if adapter 0 has scale 1 and adapter 1 has
  // scale exactly 0. Floats are compared exactly.
  return loaded.indices.all { (requested[it] ?: 0f) == loaded[it].scale }
}

/** Builds a chat request, passing a leading system turn separately from the remaining messages. */
fun templateRequest(turns: List<TemplateMessage>): InferenceParameters {
  // Only the first turn is checked. A system turn later in the list stays in the remaining
  // messages.
  val system = turns.firstOrNull()?.takeIf { it.role == "system" }?.content
  val rest = if (system != null) turns.drop(1) else turns
  return InferenceParameters("").setMessages(system, rest.map { Pair(it.role, it.content) })
}

/** Maps a [LlamaConfig] onto kherud's model parameters; only a single LoRA adapter is passed on. */
fun kherudModelParameters(modelFilePath: String, config: LlamaConfig): ModelParameters {
  val params = ModelParameters()
    .setModel(modelFilePath)
    .setCtxSize(config.contextTokens)
    .setBatchSize(config.batchSize)
    .setGpuLayers(config.gpuLayers)
  config.threads?.let { params.setThreads(it) }
  if (config.useJinja) {
    params.enableJinja()
  }
  config.chatTemplate?.let { params.setChatTemplate(it) }
  // No adapter is passed when there are zero or several, and the scale is never passed.
  // kherudCanApply limits this to one adapter at scale 1.
  config.loraAdapters.singleOrNull()?.let { params.addLoraAdapter(it.path) }
  if (!config.useMmap) {
    params.disableMmap()
  }
  return params
}

/** Whether [kherudModelParameters] can express these adapters: none, or exactly one at scale 1. */
fun kherudCanApply(adapters: List<LoraAdapter>): Boolean =
  adapters.isEmpty() || (adapters.size == 1 && adapters.single().scale == 1.0f)

/** Classifies a load failure, falling back to a generic in-process load error when nothing more specific matches. */
fun classifyLoadFailure(error: Throwable): ClassifiedLoadError {
  // A missing cause is dropped, so the evidence always holds one or two entries.
  val evidence = listOfNotNull(error.toString(), error.cause?.toString())
  val classified = LoadErrorClassifier.classify(evidence)
  // A null or generic classifier result falls through to the fuller message below.
  if (classified != null && classified.code != "model_load_failed") {
    return classified
  }
  // A null message falls back to the error's class name.
  val message = error.message ?: error::class.simpleName
  return ClassifiedLoadError(
    "model_load_failed",
    "The in-process engine could not load the model ($message). " +
      "llama.cpp printed its reason on the app's stderr; kherud does not hand it back.",
    "Chat with it through the llama-server sidecar (install the inference runtime), which reports why.",
    error.toString(),
  )
}
