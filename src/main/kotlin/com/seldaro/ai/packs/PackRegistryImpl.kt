package com.seldaro.ai.packs

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class PackRegistryImpl : PackRegistry {
    /**
     * Starts with the built-ins, so list() and get() return them before any user pack is loaded.
     */
    private val _packs = MutableStateFlow(builtinPacks())
    override val packs: StateFlow<List<DomainPackManifest>> = _packs.asStateFlow()

    // Remembered so reload() can re-scan without the caller re-supplying them.
    // Set on the first loadUserPacks call (null until then).
    private var lastPacksDir: String? = null
    private var lastFileSystem: FileSystem? = null

    // Packs a caller added through register(), so reload() can put them back after its reset.
    private var registered: List<DomainPackManifest> = emptyList()

    /**
     * Lenient and ignoring unknown keys, so hand-written pack files with extra fields or loose
     * syntax still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override fun list(): List<DomainPackManifest> = _packs.value

    override fun get(id: String): DomainPackManifest? = _packs.value.firstOrNull { it.id == id }

    override fun register(manifest: DomainPackManifest) {
        registered = registered.filterNot { it.id == manifest.id } + manifest
        put(manifest)
    }

    private fun put(manifest: DomainPackManifest) {
        // Replaces any pack with the same id and appends the new one at the end. When two files
        // share an id, the later one in listing order wins.
        _packs.value = _packs.value.filterNot { it.id == manifest.id } + manifest
    }

    override suspend fun loadUserPacks(packsDir: String, fileSystem: FileSystem) {
        // Remember the last directory/FS so a later reload() can re-scan without the
        // caller having to pass them again.
        lastPacksDir = packsDir
        lastFileSystem = fileSystem
        // If the directory can't be listed, nothing is loaded and the packs already registered
        // stay as they are.
        val entries = try { fileSystem.listDirectory(packsDir) } catch (e: Exception) {
            Logger.i("PackRegistry", "No user packs directory at $packsDir (${e.message})"); return
        }
        for (entry in entries) {
            // Only top-level .json files are read. Subdirectories are not scanned.
            if (entry.isDirectory || !entry.name.endsWith(".json")) continue
            // A null read result is skipped without a log line.
            val text = try { fileSystem.readFile(entry.path) } catch (e: Exception) {
                // One unreadable file mustn't skip every pack after it in listing order.
                Logger.e("PackRegistry", "Skipping unreadable pack file ${entry.path}: ${e.message}"); continue
            } ?: continue
            val parsed = try { json.decodeFromString(DomainPackManifest.serializer(), text) } catch (e: Exception) {
                Logger.e("PackRegistry", "Skipping malformed pack file ${entry.path}: ${e.message}"); continue
            }
            // Require both id and displayName to be non-blank.
            if (parsed.id.isBlank() || parsed.displayName.isBlank()) {
                Logger.e("PackRegistry", "Skipping pack file ${entry.path}: id/displayName must be non-blank"); continue
            }
            // Only tools named "<domain>_<verb>" are kept; the rest are dropped with a log line.
            val prefix = "${parsed.domain}_"
            // Example: with domain "shop", "shop_find" is kept and "find" is dropped. A pack whose
            // tools are all dropped is still registered, with an empty tool list.
            val (namespaced, rogue) = parsed.tools.partition { it.name.startsWith(prefix) }
            if (rogue.isNotEmpty()) {
                Logger.e("PackRegistry", "Pack '${parsed.id}' (${entry.path}): dropped ${rogue.size} tool(s) " +
                    "not namespaced '${prefix}*': ${rogue.joinToString { it.name }}")
            }
            put(parsed.copy(tools = namespaced))
        }
    }

    /**
     * Hot-reload: re-runs [loadUserPacks] against the directory/FS remembered from
     * the last [loadUserPacks] call, without re-supplying either. Re-seeds the
     * flow from [builtinPacks] and the packs added through [register] first so stale
     * user packs (deleted/edited since the last load) are actually evicted — loading
     * only replaces/adds by id and would otherwise keep a since-deleted pack's
     * manifest live. No-op until [loadUserPacks] has run at least once (nothing to
     * re-scan against yet).
     */
    override suspend fun reload() {
        _packs.value = builtinPacks()
        registered.forEach(::put)
        val dir = lastPacksDir ?: return
        val fs = lastFileSystem ?: return
        loadUserPacks(dir, fs)
    }
}
