package com.seldaro.ai.packs

import com.seldaro.ai.platform.FileSystem

import kotlinx.coroutines.flow.StateFlow

private const val TAG = "PackRegistry"

/**
 * The vertical → a list of [DomainPackManifest]s, built-ins + user-authored JSON.
 * Built-ins are always present (commerce, education); user packs add on top. Register
 * caller-side packs via [register]; user JSON packs via [loadUserPacks].
 */
interface PackRegistry {
    /**
     * Each change publishes the whole list as a new value. Collectors get snapshots, not deltas.
     */
    val packs: StateFlow<List<DomainPackManifest>>
    fun list(): List<DomainPackManifest>
    /**
     * Returns null when no pack has that id. Ids stay unique because register replaces by id.
     */
    fun get(id: String): DomainPackManifest?
    fun register(pack: DomainPackManifest)
    /**
     * Merge user JSON packs found directly under [packsDir]. Missing/unreadable/
     * malformed files are skipped with a log line — one bad file can never take
     * the others (or the registry) down with it.
     */
    suspend fun loadUserPacks(packsDir: String, fileSystem: FileSystem)

    /**
     * Hot-reload: re-runs [loadUserPacks] against the directory remembered from the
     * last call, so an edited pack JSON takes effect without an app restart.
     * No-op if [loadUserPacks] was never called (nothing to re-scan).
     */
    suspend fun reload()
}

/** The in-memory built-in packs (commerce, education). */
fun builtinPacks(): List<DomainPackManifest> = listOf(commercePackManifest(), educationPackManifest())
