package com.seldaro.ai.training.controller

import com.seldaro.ai.training.lease.OwnerInfo
import com.seldaro.ai.training.remote.RemoteCredentialBootstrap
import com.seldaro.ai.training.remote.RemoteTrainingController
import com.seldaro.ai.training.remote.RemoteTrainingOptions
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolve a `RemoteTrainingController` from an `OwnerInfo` record.
 *
 * The controller's control-plane calls target the owner's embedded API
 * (`apiPort` from `OwnerInfo`). By default tokens are kept in an in-memory store.
 * Controllers are cached per port.
 */
class OwnerForwarder(
    client: HttpClient? = null,
    private val tokenStore: suspend (urlBase: String) -> String? = InMemoryTokens::get,
    private val tokenSave: suspend (urlBase: String, token: String) -> Unit = InMemoryTokens::set,
    private val options: RemoteTrainingOptions = RemoteTrainingOptions(),
) {
    /**
     * Built lazily, so the default client is only created when the first controller is; a supplied
     * client is used as given.
     */
    private val http: HttpClient by lazy { client ?: defaultClient() }
    private val clients = ConcurrentHashMap<Int, RemoteTrainingController>()

    fun forOwner(owner: OwnerInfo): RemoteTrainingController? {
        // Owners without an apiPort get no controller.
        val port = owner.apiPort ?: return null
        return forPort(port)
    }

    /**
     * One controller per port, created on first request and reused afterwards, so all callers for
     * a port share its credential bootstrap.
     */
    fun forPort(port: Int): RemoteTrainingController = clients.computeIfAbsent(port) {
        // Always loopback: only owners on this host are reachable.
        val base = "http://127.0.0.1:$port"
        RemoteTrainingController(
            endpoint = base,
            credentials = RemoteCredentialBootstrap(
                endpoint = base,
                clientId = "seldaro-observer",
                store = tokenStore,
                save = tokenSave,
                http = http,
            ),
            http = http,
            options = options,
        )
    }

    /** In-memory token store used when no other store is supplied. */
    private object InMemoryTokens {
        /**
         * Shared by every OwnerForwarder using the defaults; tokens are keyed by base URL and last
         * only for the process lifetime.
         */
        private val tokens = ConcurrentHashMap<String, String>()
        suspend fun get(key: String): String? = tokens[key]
        suspend fun set(key: String, value: String) { tokens[key] = value }
    }

    companion object {
        /** 5 s connect timeout, no global request timeout. */
        private const val CONNECT_TIMEOUT_MILLIS = 5_000L

        fun defaultClient(): HttpClient = HttpClient(Java) {
            // Non-2xx responses do not throw here; callers must check the status.
            expectSuccess = false
            install(HttpTimeout) {
                // Only connecting is bounded; a slow request can run indefinitely.
                connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
            }
        }
    }
}
