package com.seldaro.ai.commerce

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class CommerceAgentService(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String,
) {

    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(CommerceAgentState())

    companion object {
        // Converts a major-unit amount to integer minor units; non-positive amounts become 0.
        fun majorToMinor(major: Double): Long = if (major <= 0.0) 0L else round(major * 100.0).toLong()
    }

    // The Commerce pack API key, or null when it is missing, blank or storage is unavailable.
    private fun commerceApiKey(): String? = try {
        // A blank key counts as absent, so no request is ever sent with an empty X-API-Key header.
        credentialStorage.get("pack_commerce_api_key")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Logger.i("CommerceAgentService", "CredentialStorage unavailable: ${e.message}")
        null
    }

    /**
     * Every failure is returned as a Result rather than thrown; only cancellation propagates.
     */
    suspend fun previewForwardWhatIf(): Result<ForwardWhatIfResult> {
        val policy = _state.value.policy
            ?: return Result.failure(CommerceAgentException.Rejected("Save a policy first to preview it."))
        val key = commerceApiKey()
            ?: return Result.failure(
                CommerceAgentException.Rejected(
                    "The forward preview reads your current returns through the commerce gateway, which needs the Commerce pack API key. Add it in Settings → Domain Packs."
                )
            )
        return try {
            val response = withTimeout(12_000) {
                httpClient.get("$baseUrl/api/ai/v1/returns") {
                    // This endpoint takes the pack key in X-API-Key, not the bearer token that
                    // auth sets.
                    header("X-API-Key", key)
                }
            }
            when (response.status.value) {
                in 200..299 -> {}
                // 401 and 403 both map to RequiresStoreAdmin, so a rejected key and a missing role
                // look the same to the caller.
                401, 403 -> return Result.failure(CommerceAgentException.RequiresStoreAdmin())
                else -> return Result.failure(
                    CommerceAgentException.Transport("Could not read returns (HTTP ${response.status.value})")
                )
            }
            val returns = json.decodeFromString<ReturnsEnvelope>(response.bodyAsText()).payload.returns
            // Each refund becomes minor units: 19.99 gives 1999, and a zero or negative amount
            // gives 0.
            val candidates = returns.map {
                PendingRefundCandidate(
                    returnId = it.returnId,
                    orderId = it.orderId,
                    status = it.status,
                    refundAmountMinor = majorToMinor(it.refundAmount),
                )
            }
            Result.success(forwardWhatIf(policy, candidates))
        } catch (ce: CancellationException) {
            // Rethrown so the caller's coroutine stops instead of seeing a Transport failure.
            throw ce
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "forward what-if returns load failed: ${e.message}")
            // JSON decoding errors also land here and are reported as Transport.
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    // ── Transport plumbing ─────────────────────────────────────────────────
    private fun HttpRequestBuilder.auth(token: String) {
        bearerAuth(token)
        header("X-App-ID", "YOUR_APP_ID")
    }

    /**
     * Runs [call] under a 12 s timeout and routes the outcome to a callback
     * (2xx → [onOk], 401/403 → [onForbidden], otherwise [onError]).
     */
    private suspend inline fun load(
        crossinline call: suspend () -> HttpResponse,
        onForbidden: () -> Unit,
        onError: (String) -> Unit,
        onOk: (String) -> Unit,
    ) {
        try {
            val response = withTimeout(12_000) { call() }
            // An exception thrown by onOk is caught below, so onError can run after onOk.
            when (response.status.value) {
                in 200..299 -> onOk(response.bodyAsText())
                401, 403 -> onForbidden()
                else -> onError("Request failed (HTTP ${response.status.value})")
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            onError(e.message ?: "Could not reach the commerce gateway")
        }
    }
}
