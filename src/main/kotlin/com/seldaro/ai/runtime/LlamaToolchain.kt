package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Provisions the llama.cpp toolchain for the host platform and exposes
 * [libraryEnv] for putting its bundled shared libraries on the right
 * env var.
 */
interface LlamaToolchain {

    /** Observable state of [ensure]. */
    val status: StateFlow<LlamaToolchainStatus>

    /** Resolved paths, or null when not provisioned (or not applicable on this platform). */
    fun paths(): LlamaPaths?

    /**
     * Download (or re-use cached) toolchain matching this host. Flow
     * emits [ProvisionProgress] throughout.
     */
    fun ensure(): Flow<ProvisionProgress>

    /**
     * Environment variables a spawned process needs to find the
     * toolchain's bundled shared libraries on disk.
     */
    fun libraryEnv(): Map<String, String>

    /** Architectures the toolchain install is known to handle, or null when not applicable. */
    fun architectures(): Set<String>?
}
