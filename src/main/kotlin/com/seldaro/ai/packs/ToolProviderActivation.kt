/*
 * Stores a per-pack enabled flag in Settings, passes each change on to the optional legacy
 * activation, then asks the current ToolCatalog to refresh. Both setEnabled and sync migrate pack
 * keys before anything else, and no refresh happens when the catalog supplier returns null.
 */
package com.seldaro.ai.packs

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.ToolCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enables/disables declarative ToolProvider packs and reloads the live ToolCatalog.
 *
 * Key: `toolprovider_pack:{id}_enabled`.
 */
class ToolProviderActivation(
    private val registry: PackRegistry,
    private val settings: Settings,
    private val catalog: () -> ToolCatalog?,
    private val scope: CoroutineScope,
    private val legacy: PackActivation? = null,
) {
    fun isEnabled(packId: String): Boolean = settings.packEnabled(packId)

    fun enabledPacks(): List<DomainPackManifest> =
        registry.list().filter { isEnabled(it.id) }

    fun setEnabled(packId: String, enabled: Boolean) {
        migrateKey(packId)
        settings.putBoolean(settingsKey(packId), enabled)
        legacy?.setEnabled(packId, enabled)
        // Example reason: enabling pack "maps" gives "pack_enabled:maps".
        refresh("pack_${if (enabled) "enabled" else "disabled"}:$packId")
    }

    fun sync() {
        registry.list().forEach { migrateKey(it.id) }
        legacy?.syncFromSettings()
        refresh("sync")
    }

    private fun refresh(reason: String) {
        // The catalog is fetched again on each call, and its refresh runs in a launched coroutine,
        // so callers return before it finishes.
        catalog()?.let { cat -> scope.launch { cat.refresh(reason) } }
    }

    private fun migrateKey(packId: String) {
        settings.migratePackKey(packId)
    }

    companion object {
        fun settingsKey(packId: String) = "toolprovider_pack:${packId}_enabled"
    }
}
