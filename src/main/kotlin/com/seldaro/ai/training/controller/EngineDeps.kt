package com.seldaro.ai.training.controller

import com.seldaro.ai.training.inference.HostMemoryProbe
import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.SleepInhibitor
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.lease.GpuLeaseProbe
import java.io.File

/**
 * Collaborators and static configuration for the training engine, bundled so that
 * each field is a single source of truth.
 */
class EngineDeps(
    val layout: TrainingLayout,
    val modelsDir: File,
    val hostName: String,
    val os: DesktopOs,
    val timings: TrainingTimings,
    val clock: TrainingClock,
    val store: TrainingJobStore,
    val runtime: TrainerRuntime,
    val registry: LocalModelRegistry,
    val feedback: ModelFeedbackStore,
    val inferenceRouter: InferenceRouter?,
    val llamaToolchain: LlamaToolchain?,
    /** The llama.cpp build facade (null where not supported). */
    val llamaSourceBuild: LlamaSourceBuild?,
    /**
     * Resolves the [PathPolicy] (the path-confinement policy) afresh for each use,
     * so every path-confinement decision reads the live policy.
     */
    val pathPolicy: () -> PathPolicy,
    /** GPU lease probe; may be null. */
    val gpuLease: GpuLeaseProbe?,
    /** Host-RAM probe. */
    val memory: HostMemoryProbe,
    /** Keeps the machine awake during a training job; null on hosts
     *  without a supported backend. */
    val sleepInhibitor: SleepInhibitor?,
    /**
     * Supplies the HuggingFace access token, read on each call rather than
     * captured at construction.
     */
    val hfToken: suspend () -> String?,
    val parentEnv: Map<String, String>,
    val datasets: DatasetStore,
    /** Live A/B compare-stepper backend. */
    val compareGenerator: CompareGenerator,
    val jobIdRandom: (Int) -> Int,
)
