/*
 * Keeps an observable snapshot of the gateway model catalog and changes it through authenticated
 * HTTP calls. refresh fetches the whole list and replaces the state. upsert and disable both go
 * through mutate, which reads the token, runs the call under a timeout, maps the status code to a
 * typed Result and, on success, patches the one changed model into the same state through
 * applySaved. Every request carries the stored bearer token and the app header, and every model
 * list placed in state is sorted by modelId. refresh reports failures in the state and mutations
 * report them in a Result; only coroutine cancellation is rethrown.
 */
package com.seldaro.ai.admin

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.core.feature.aigateway.model.AiGatewayModel
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads and edits the gateway model catalog over the platform-admin API at
 * `GET`/`POST`/`DELETE /api/ai/admin/models`.
 *
 * The server's 401/403 is treated as the ground truth on admin access.
 * Every request sends the stored session token.
 */
class GatewayCatalogService(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = "https://api.gateway.example",
) {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. encodeDefaults makes
     * upsert bodies include fields left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * refresh and applySaved replace this state, while the error paths copy it, so it is the only
     * place catalog results are kept.
     */
    private val _state = MutableStateFlow(GatewayCatalogState())
    val state: StateFlow<GatewayCatalogState> = _state.asStateFlow()

    suspend fun refresh() {
        val token = sessionToken()
        // Signing out resets the whole state, which drops any models and error from an earlier
        // session.
        if (token.isNullOrBlank()) {
            _state.value = GatewayCatalogState(access = CatalogAccess.SignedOut)
            return
        }

        // Only loading and error change here, so the previous access and models stay visible while
        // the request runs.
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            val response =
                withTimeout(FETCH_TIMEOUT_MS) {
                    httpClient.get("$baseUrl$ADMIN_MODELS_PATH") {
                        bearerAuth(token)
                        header("X-App-ID", APP_ID)
                    }
                }

            when (response.status.value) {
                200 -> {
                    val envelope =
                        json.decodeFromString(
                            ModelsEnvelope.serializer(),
                            response.bodyAsText(),
                        )
                    // A new state is built instead of copied, so fields not passed here, including
                    // loading and error, take the state type's defaults.
                    _state.value =
                        GatewayCatalogState(
                            access = CatalogAccess.Granted,
                            models = envelope.payload.sortedBy { it.modelId },
                        )
                }
                401, 403 -> {
                    // No admin access: a normal outcome, not an error.
                    _state.value = GatewayCatalogState(access = CatalogAccess.Forbidden)
                }
                else -> {
                    // The models and access from before the request are kept; only the message
                    // changes.
                    _state.value =
                        _state.value.copy(
                            loading = false,
                            error = "Could not load the catalog (HTTP ${response.status.value})",
                        )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout throws TimeoutCancellationException, a subclass of
            // CancellationException, so a timeout is caught first and stored as an error.
            Logger.w(TAG, "catalog refresh timed out: ${e.message}")
            _state.value =
                _state.value.copy(
                    loading = false,
                    error = "Could not reach the gateway",
                )
        } catch (e: CancellationException) {
            // Catching it below would also swallow real coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // A decoding failure on a 200 body ends up here too, with the serializer's message as
            // the error text.
            Logger.w(TAG, "catalog refresh failed: ${e.message}")
            _state.value =
                _state.value.copy(
                    loading = false,
                    error = e.message ?: "Could not reach the gateway",
                )
        }
    }

    /**
     * Create or update one model. The returned model replaces the local entry.
     */
    suspend fun upsert(request: UpsertGatewayModelRequest): Result<AiGatewayModel> =
        mutate {
            httpClient.post("$baseUrl$ADMIN_MODELS_PATH") {
                contentType(ContentType.Application.Json)
                bearerAuth(it)
                header("X-App-ID", APP_ID)
                setBody(json.encodeToString(UpsertGatewayModelRequest.serializer(), request))
            }
        }

    /**
     * Disable one model through a `DELETE` on its admin route.
     */
    suspend fun disable(modelId: String): Result<AiGatewayModel> =
        mutate(notFoundModelId = modelId) {
            httpClient.delete("$baseUrl$ADMIN_MODELS_PATH/${modelId.encodeURLPathPart()}") {
                bearerAuth(it)
                header("X-App-ID", APP_ID)
            }
        }

    /**
     * notFoundModelId is used only to name the model in a 404 failure. A missing token fails with
     * NotSignedIn without touching state or sending a request.
     */
    private suspend fun mutate(
        notFoundModelId: String? = null,
        call: suspend (String) -> HttpResponse,
    ): Result<AiGatewayModel> {
        val token =
            sessionToken()
                ?: return Result.failure(GatewayCatalogException.NotSignedIn())

        val response =
            try {
                // The caller's lambda receives the token, so upsert and disable share one timeout
                // and transport-error path.
                withTimeout(FETCH_TIMEOUT_MS) { call(token) }
            } catch (e: TimeoutCancellationException) {
                return Result.failure(
                    GatewayCatalogException.Transport("Could not reach the gateway"),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return Result.failure(
                    GatewayCatalogException.Transport(e.message ?: "Could not reach the gateway"),
                )
            }
        // The body is read once, before the status check, so the success decode and the error
        // message use the same text. A read failure gives "", which fails to decode on a 200 and
        // becomes a Transport failure.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")

        return try {
            when (response.status.value) {
                200 -> {
                    val saved =
                        json.decodeFromString(ModelEnvelope.serializer(), body).payload
                            ?: return Result.failure(
                                GatewayCatalogException.Transport("Server returned no model payload"),
                            )
                    // This also sets access to Granted, since a successful admin write shows that
                    // access exists.
                    applySaved(saved)
                    Result.success(saved)
                }
                400, 422 ->
                    Result.failure(
                        GatewayCatalogException.Rejected(errorMessage(body)),
                    )
                // Unlike refresh, this copies the state, so the cached models remain while access
                // flips to Forbidden.
                401, 403 -> {
                    // Reflect the server's answer in the shared state, not just
                    // in this one action.
                    _state.value = _state.value.copy(access = CatalogAccess.Forbidden)
                    Result.failure(GatewayCatalogException.RequiresPlatformAdmin())
                }
                // upsert passes no id, so a 404 from a POST yields UnknownModel with an empty id.
                404 ->
                    Result.failure(
                        GatewayCatalogException.UnknownModel(notFoundModelId.orEmpty()),
                    )
                else ->
                    Result.failure(
                        GatewayCatalogException.Transport("Request failed (HTTP ${response.status.value})"),
                    )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(
                GatewayCatalogException.Transport(e.message ?: "Could not reach the gateway"),
            )
        }
    }

    /** Replace (or insert) one model so the state reflects the edit without a refetch. */
    private fun applySaved(saved: AiGatewayModel) {
        val current = _state.value
        // Example: with models [a, c], saving b gives [a, c, b], which is sorted to [a, b, c].
        // Saving a new c drops the old c first, so an id never appears twice.
        val merged = current.models.filterNot { it.modelId == saved.modelId } + saved
        _state.value =
            current.copy(
                access = CatalogAccess.Granted,
                models = merged.sortedBy { it.modelId },
            )
    }

    private fun sessionToken(): String? =
        try {
            // A blank stored value counts as missing, so callers only ever receive null or a
            // non-blank token.
            credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // A storage failure reads as signed-out instead of crashing.
            Logger.i(TAG, "CredentialStorage unavailable: ${e.message}")
            null
        }

    /**
     * Example: a JSON body with a non-empty message yields that message. A plain-text body "bad
     * field" fails to decode and is returned as is, cut to 200 characters. An empty body yields
     * "Request rejected".
     */
    private fun errorMessage(body: String): String {
        val message =
            runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body).message }
                .getOrNull()
        return message?.takeIf { it.isNotBlank() } ?: body.take(200).ifBlank { "Request rejected" }
    }

    /**
     * Every field has a default, so an envelope with missing keys still decodes. A missing payload
     * becomes an empty list.
     */
    @Serializable
    private data class ModelsEnvelope(
        val status: String = "",
        val message: String = "",
        val payload: List<AiGatewayModel> = emptyList(),
    )

    /**
     * payload is nullable so a 200 without a model is reported as a Transport failure instead of
     * surfacing as a decode error.
     */
    @Serializable
    private data class ModelEnvelope(
        val status: String = "",
        val message: String = "",
        val payload: AiGatewayModel? = null,
    )

    /**
     * Only message is read, by errorMessage.
     */
    @Serializable
    private data class ErrorEnvelope(
        val status: String = "",
        val code: String = "",
        val message: String = "",
    )

    companion object {
        private const val TAG = "GatewayCatalogService"
        /**
         * disable appends the path-encoded model id as one more segment, so for example "my model"
         * is sent as my%20model.
         */
        const val ADMIN_MODELS_PATH = "/api/ai/admin/models"

        private const val APP_ID = "YOUR_APP_ID"
        /**
         * 10 seconds, shared by refresh and both mutations.
         */
        private const val FETCH_TIMEOUT_MS = 10_000L

        /** The vendors the gateway can route to. */
        val SUPPORTED_VENDORS = listOf("anthropic", "openai", "google")
    }
}
