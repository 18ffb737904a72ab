package com.seldaro.ai.mcp.outbound

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Connect one server under the [gate], after its stagger delay. The result is the rejections this
 * connect produced.
 */
internal suspend fun connectWithStagger(
    gate: Semaphore,
    manager: McpConnectionManager,
    index: Int,
    manifest: McpServerManifest,
): List<McpManifestRejection> = gate.withPermit {
    // The delay runs while holding a permit, so each server's stagger starts only after it
    // acquires one.
    delay(manager.staggerDelayMs(index, manifest.id))
    manager.connect(manifest)
}
