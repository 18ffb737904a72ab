/*
 * Holds nullable device fields: kind, name, compute capability, integrated flag, torch and CUDA
 * runtime strings.
 */
package com.seldaro.ai.training.probe

data class ProbeDevice(
    val kind: String?,
    val name: String?,
    val computeCapability: String?,
    val isIntegrated: Boolean?,
    val torch: String?,
    val cudaRuntime: String?,
)
