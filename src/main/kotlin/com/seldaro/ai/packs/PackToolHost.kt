package com.seldaro.ai.packs

/**
 * Anything that keeps a [DomainPackManifest]'s materialized tools live + executable.
 */
interface PackToolHost {
    fun registerPack(manifest: DomainPackManifest)
    /**
     * Takes only the id, so a host must be able to drop a pack's tools without its manifest.
     */
    fun unregisterPack(packId: String)
}
