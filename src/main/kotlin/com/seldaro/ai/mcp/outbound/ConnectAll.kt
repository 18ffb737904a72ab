package com.seldaro.ai.mcp.outbound

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Connect every [enabled] server CONCURRENTLY under the [gate]: [Semaphore.withPermit] suspends a
 * server beyond the permit count until a running one finishes. Each connect is additionally
 * staggered by its index.
 */
internal suspend fun connectAll(
    enabled: List<McpServerManifest>,
    gate: Semaphore,
    manager: McpConnectionManager,
): List<List<McpManifestRejection>> = coroutineScope {
    // Launch all connects up front; each suspends on the gate before its stagger delay.
    // `awaitAll` collects the results in input order.
    enabled.mapIndexed { index, manifest ->
        async { connectWithStagger(gate, manager, index, manifest) }
    }.awaitAll()
}
