/*
 * Keeps named training targets as one JSON settings entry, mirrored in a state flow, while each
 * target's token sits in credential storage under a key derived from its name. The list is read
 * once at construction; upsert and remove change it through write, which persists the sorted list
 * and publishes it. Token methods resolve names against that in-memory list.
 */
package com.seldaro.ai.training

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Settings-backed [TrainingTargetsStore]. Endpoint metadata is stored as JSON
 * in [Settings]; tokens live separately in [CredentialStorage].
 * [targets] is refreshed only on writes made through this store.
 */
class SettingsTrainingTargetsStore(
    private val settings: Settings,
    private val credentials: CredentialStorage,
) : TrainingTargetsStore {
    private val serializer: KSerializer<List<TrainingTarget>> =
        ListSerializer(TrainingTarget.serializer())
    /**
     * Loaded only here, so changes to the settings entry made outside this store are not picked
     * up.
     */
    private val state = MutableStateFlow(read())

    override val targets: StateFlow<List<TrainingTarget>> = state.asStateFlow()

    override fun get(name: String): TrainingTarget? = state.value.firstOrNull { it.name == name }

    override fun upsert(target: TrainingTarget): TrainingTarget {
        val nameError = TrainingTargets.nameError(target.name)
        // The lambda runs only when validation failed, so the assertion always has a message.
        require(nameError == null) { nameError!! }
        // The caller's credential key is ignored and rebuilt from the name.
        val normalized = TrainingTarget(
            name = target.name,
            endpoint = TrainingTargets.normalizeEndpoint(target.endpoint),
            credentialKey = TrainingTargets.credentialKeyFor(target.name),
        )
        val all = state.value
        val existing = all.firstOrNull { it.name == normalized.name }
        // A token stored for the old endpoint is dropped when the endpoint changes.
        if (existing != null && existing.endpoint != normalized.endpoint) {
            credentials.delete(existing.credentialKey)
        }
        // Filtering out the same name first makes this both insert and replace; write restores
        // name order.
        write(all.filterNot { it.name == normalized.name } + normalized)
        return normalized
    }

    override fun remove(name: String): Boolean {
        val all = state.value
        val target = all.firstOrNull { it.name == name } ?: return false
        credentials.delete(target.credentialKey)
        write(all - target)
        return true
    }

    /**
     * A blank stored token counts as no token.
     */
    override fun token(name: String): String? =
        get(name)?.let { credentials.get(it.credentialKey)?.takeIf { t -> t.isNotBlank() } }

    override fun saveToken(name: String, token: String) {
        // Unknown names throw instead of storing a token no target points to.
        val target = requireNotNull(get(name)) { "no training target named '$name'" }
        credentials.set(target.credentialKey, token)
    }

    override fun clearToken(name: String) {
        get(name)?.let { credentials.delete(it.credentialKey) }
    }

    private fun read(): List<TrainingTarget> {
        val raw = settings.getStringOrNull("training_targets_json") ?: return emptyList()
        // Any decode failure yields an empty list; the stored JSON stays until the next write.
        return try {
            trainingJson.decodeFromString(serializer, raw)
                .filter { TrainingTargets.nameError(it.name) == null }
                // Stored rows may carry a stale credential key; re-derive it from the name.
                .map { it.copy(credentialKey = TrainingTargets.credentialKeyFor(it.name)) }
                .distinctBy { it.name }
        } catch (e: Exception) {
            Logger.w(TAG, "ignoring unreadable training_targets_json: ${e.message}")
            emptyList()
        }
    }

    private fun write(list: List<TrainingTarget>) {
        // Targets "b" then "a" are stored and published as "a", "b".
        val sorted = list.sortedBy { it.name }
        settings.putString("training_targets_json", trainingJson.encodeToString(serializer, sorted))
        state.value = sorted
    }

    private companion object {
        const val TAG = "TrainingTargets"
    }
}
