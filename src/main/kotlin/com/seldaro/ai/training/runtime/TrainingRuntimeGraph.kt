package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.probe.CapabilityService

/** The training-process composition graph. Pure composition data. */
data class TrainingRuntimeGraph(
    val dirs: TrainingDirs,
    val bundle: TrainerBundle,
    val llama: LlamaCppProvisioner,
    val capabilities: CapabilityService,
    val runtime: RuntimeProvisioner,
)
