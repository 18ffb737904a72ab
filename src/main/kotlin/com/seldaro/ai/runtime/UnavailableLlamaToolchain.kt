/*
 * Stands in for an inference toolchain that cannot be used: its status stays Absent, it reports no
 * paths, library environment or architectures, and provisioning fails with the given reason.
 */
package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * A [LlamaToolchain] that is always [LlamaToolchainStatus.Absent]; [ensure]
 * fails with the given reason.
 */
class UnavailableLlamaToolchain(private val reason: String) : LlamaToolchain {
    override val status: StateFlow<LlamaToolchainStatus> =
        MutableStateFlow<LlamaToolchainStatus>(LlamaToolchainStatus.Absent).asStateFlow()

    override fun paths(): LlamaPaths? = null

    /**
     * Emits exactly one non-retryable Failed item and completes, so collectors see no progress
     * steps.
     */
    override fun ensure(): Flow<ProvisionProgress> =
        flowOf(ProvisionProgress.Failed("inference_runtime_missing", reason, retryable = false))

    override fun libraryEnv(): Map<String, String> = emptyMap()

    override fun architectures(): Set<String>? = null
}
