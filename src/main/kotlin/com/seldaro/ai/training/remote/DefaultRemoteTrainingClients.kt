package com.seldaro.ai.training.remote

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.training.TrainingTarget
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Default [RemoteTrainingClients] backed by a shared [HttpClient] and the
 * platform's [CredentialStorage].
 *
 * Each target gets its own bootstrap, training controller and chat client.
 * Credential lookups use the target's own `credentialKey`.
 *
 * [forTarget] returns stable per-target instances instead of constructing
 * new clients on every call.
 */
class DefaultRemoteTrainingClients(
    private val http: HttpClient,
    private val credentials: CredentialStorage,
    private val clientId: String = "seldaro-desktop-remote",
    private val options: RemoteTrainingOptions = RemoteTrainingOptions(),
) : RemoteTrainingClients {

    /**
     * Key includes credentialKey, so targets sharing name and endpoint but not credential key
     * get separate entries.
     */
    private data class Key(val name: String, val endpoint: String, val credentialKey: String)

    private class Entry(
        val controller: RemoteTrainingController,
        val chat: RemoteChatClient,
    )

    /**
     * Entries are never removed; they live as long as this object.
     */
    private val entries = MutableStateFlow<Map<Key, Entry>>(emptyMap())

    override fun forTarget(target: TrainingTarget): RemoteTrainingController =
        entry(target).controller

    /** Chat clients per target; each shares its target's bootstrap with the training controller. */
    val chatClients: RemoteChatClients = object : RemoteChatClients {
        override fun forTarget(target: TrainingTarget): RemoteChatClient = entry(target).chat
    }

    private fun entry(target: TrainingTarget): Entry {
        val key = Key(target.name, target.endpoint, target.credentialKey)
        // Fast path: an already cached entry is returned without building clients.
        entries.value[key]?.let { return it }
        // Built outside update because update may retry its lambda; a losing racer's entry is
        // discarded.
        val created = create(target)
        lateinit var result: Entry
        // If another caller inserted first, keep theirs so every caller shares one instance per
        // key.
        entries.update { current ->
            val existing = current[key]
            if (existing != null) {
                result = existing
                current
            } else {
                result = created
                current + (key to created)
            }
        }
        return result
    }

    private fun create(target: TrainingTarget): Entry {
        // One bootstrap per entry, shared by the controller and the chat client.
        val bootstrap = RemoteCredentialBootstrap(
            endpoint = target.endpoint,
            clientId = clientId,
            store = { key -> credentials.get(key) },
            save = { key, token -> credentials.set(key, token) },
            http = http,
            cacheKey = target.credentialKey,
        )
        return Entry(
            controller = RemoteTrainingController(
                endpoint = target.endpoint,
                credentials = bootstrap,
                http = http,
                options = options,
            ),
            chat = RemoteChatClient(
                endpoint = target.endpoint,
                credentials = bootstrap,
                http = http,
            ),
        )
    }
}
