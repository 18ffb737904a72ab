/*
 * Tracks which domain packs are active and keeps two tool hosts in step. Every change goes through
 * apply, which registers or unregisters the pack with both hosts and updates enabledPackIds.
 * Settings are the source of truth: each emission of registry.packs re-reads them for every listed
 * pack. The top-level helpers read the per-pack flag, moving it from the legacy key on first
 * touch, and register enabled packs with a single host.
 */
package com.seldaro.ai.packs

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the tools of the enabled domain packs live: an enabled pack is registered with the
 * [dispatcher] and the agent [toolRegistry], a disabled one is unregistered from both. The enabled
 * state lives in [Settings] under [ToolProviderActivation.settingsKey]; packs the [registry] loads
 * later are synced as they arrive.
 */
class PackActivation(
    private val registry: PackRegistry,
    private val settings: Settings,
    private val dispatcher: PackToolHost,
    private val toolRegistry: PackToolHost,
    scope: CoroutineScope,
) {
    private val _enabledPackIds = MutableStateFlow<Set<String>>(emptySet())
    val enabledPackIds: StateFlow<Set<String>> = _enabledPackIds.asStateFlow()

    init {
        // The collector runs for the life of the scope and resyncs on every emission, including
        // the first.
        scope.launch { registry.packs.collect { syncFromSettings() } }
    }

    /** Re-reads every pack's enabled state from [settings] and (un)registers its tools to match. */
    fun syncFromSettings() {
        registry.list().forEach { apply(it.id, packEnabled(settings, it.id)) }
    }

    fun setEnabled(packId: String, enabled: Boolean) {
        // Migrating before the write removes any legacy key, so it cannot linger next to the new
        // value.
        settings.migratePackKey(packId)
        settings.putBoolean(ToolProviderActivation.settingsKey(packId), enabled)
        apply(packId, enabled)
    }

    /**
     * An enabled pack the registry does not know falls into the else branch, where it is
     * unregistered and dropped from the set.
     */
    private fun apply(packId: String, enabled: Boolean) {
        val manifest = registry.get(packId)
        if (enabled && manifest != null) {
            dispatcher.registerPack(manifest)
            toolRegistry.registerPack(manifest)
            // A new set is assigned so the StateFlow emits. Adding an id already present, or
            // removing one that is absent, leaves an equal set and emits nothing.
            _enabledPackIds.value = _enabledPackIds.value + packId
        } else {
            dispatcher.unregisterPack(packId)
            toolRegistry.unregisterPack(packId)
            _enabledPackIds.value = _enabledPackIds.value - packId
        }
    }
}

/** Whether the pack [packId] is enabled; a pack is off until the user turns it on. */
fun packEnabled(settings: Settings, packId: String): Boolean = settings.packEnabled(packId)

/**
 * Without a distinct JVM name, this extension and the top-level packEnabled would both compile to
 * packEnabled(Settings, String) and clash.
 */
@JvmName("settingsPackEnabled")
fun Settings.packEnabled(packId: String): Boolean {
    migratePackKey(packId)
    // A pack with no stored flag is off.
    return getBoolean(ToolProviderActivation.settingsKey(packId), false)
}

/** Moves a pack's enabled flag from the older `pack_{id}_enabled` key to the current key. */
fun Settings.migratePackKey(packId: String) {
    val legacy = "pack_${packId}_enabled"
    if (!hasKey(legacy)) return
    // Example: a legacy value of true with no current key copies true across. If the current key
    // already exists, it wins and the legacy value is discarded. Either way the legacy key is
    // removed, so the move happens once per pack.
    if (!hasKey(ToolProviderActivation.settingsKey(packId))) {
        putBoolean(ToolProviderActivation.settingsKey(packId), getBoolean(legacy, false))
    }
    remove(legacy)
}

/** Registers the tools of every enabled pack with [host]; returns the packs it activated. */
fun activateEnabledPacks(registry: PackRegistry, settings: Settings, host: PackToolHost): List<DomainPackManifest> =
    registry.list().filter { packEnabled(settings, it.id) }.onEach { host.registerPack(it) }

/** Ids of the [packs] that need a credential which [hasCredential] says is not stored. */
fun enabledWithoutCredential(packs: List<DomainPackManifest>, hasCredential: (String) -> Boolean): List<String> =
    packs.filter { it.credentialKey.isNotBlank() && !hasCredential(it.credentialKey) }.map { it.id }
