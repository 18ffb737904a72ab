package com.seldaro.ai.cli

import kotlinx.coroutines.flow.Flow

/**
 * Where a CLI command actually *runs*.
 */
sealed interface CliBackend {

    /** Which backend this is. */
    val kind: BackendKind

    /** Whether [id] may run here. */
    fun supports(id: CommandId): Boolean

    /**
     * Run [invocation], emitting its envelopes as a flow.
     */
    fun execute(invocation: CommandInvocation): Flow<CliEnvelope>

    /**
     * Release anything this backend holds open.
     */
    suspend fun close()
}
