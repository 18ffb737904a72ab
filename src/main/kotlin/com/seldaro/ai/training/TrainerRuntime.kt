package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The on-device runtime runner: provides the runtime and how to launch the
 * trainer worker.
 */
interface TrainerRuntime {
    /** Current runtime/capability state (drives discovery). */
    val status: StateFlow<RuntimeStatus>

    /** Return the capability report, optionally refreshing it first. */
    suspend fun capabilities(refresh: Boolean = false): CapabilityReport?

    /** The spec JSON Schema (offline validation). */
    fun specSchemaJson(): String

    /** A named example spec, if known. */
    fun specExample(name: String): String?

    /**
     * Provision the runtime [profile], streaming progress.
     */
    fun provision(profile: String?): Flow<ProvisionProgress>

    /**
     * Resolve how to launch the trainer worker for [profile], or null if none
     * is available.
     */
    fun launchFor(profile: String): TrainerLaunch?

    /** Run a bounded, non-streaming trainer command. */
    suspend fun runShort(
        args: List<String>,
        stdin: String? = null,
        timeoutMillis: Long,
    ): com.seldaro.ai.training.ShortRunResult
}
