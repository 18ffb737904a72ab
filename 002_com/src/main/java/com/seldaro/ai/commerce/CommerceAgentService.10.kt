package com.seldaro.ai.commerce

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CommerceAgentService internal constructor(
    private val credentialStorage: CredentialStorage,
) {

    /** Tolerant JSON codec for gateway request and response bodies. */
    private val json: Json =
        Json {
            // Extra server fields are ignored instead of failing decoding.
            ignoreUnknownKeys = true
            // Keeps default-valued fields in request bodies, so ReasonBody still sends "reason"
            // when it is empty.
            encodeDefaults = true
        }

    private val _state = MutableStateFlow(CommerceAgentState())

    /**
     * Perform a mutating call and resolve it to a uniform `Result<String>` — the
     * response body on success, a typed [CommerceAgentException] on failure.
     *
     * 401/403 demote access to [CommerceAccess.Forbidden]; 409 → [CommerceAgentException.NotReversible];
     * 400/422 → [CommerceAgentException.Rejected]; 404 → [CommerceAgentException.NotFound];
     * anything else → [CommerceAgentException.Transport]. Only cancellation is rethrown.
     */
    private suspend fun mutate(
        notFoundId: String? = null,
        call: suspend (String) -> HttpResponse,
    ): Result<String> {
        val token = sessionToken()
            ?: return Result.failure(CommerceAgentException.NotSignedIn())
        val response = try {
            // Both connect and response must finish within 12 seconds.
            withTimeout(12_000L) { call(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(
                CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"),
            )
        }
        // An unreadable body becomes "" so the status code still decides the result; only the
        // error text is lost.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        return try {
            resolveStatus(response, body, notFoundId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    private fun resolveStatus(
        response: HttpResponse,
        body: String,
        notFoundId: String?,
    ): Result<String> = when (val code = response.status.value) {
        in 200..299 -> Result.success(body)
        401, 403 -> {
            // Session expired / not a store admin — demote the grant in place, no exit.
            _state.value = _state.value.copy(access = CommerceAccess.Forbidden)
            Result.failure(CommerceAgentException.RequiresStoreAdmin())
        }
        409 -> Result.failure(CommerceAgentException.NotReversible())
        400, 422 -> Result.failure(CommerceAgentException.Rejected(errorMessage(body)))
        // Without a notFoundId, NotFound carries an empty id.
        404 -> Result.failure(CommerceAgentException.NotFound(notFoundId.orEmpty()))
        else -> Result.failure(CommerceAgentException.Transport("Request failed (HTTP $code)"))
    }

    /** Decode the policy endpoint's `{ "payload": {...} }` envelope. */
    private fun Result<String>.toPolicyResult(): Result<CommerceAgentPolicy> =
        fold(
            onSuccess = { body ->
                val envelope = json.decodeFromString(PolicyEnvelope.serializer(), body)
                envelope.payload?.let { Result.success(it) }
                    ?: Result.failure(CommerceAgentException.Transport("Server returned no policy payload"))
            },
            onFailure = { Result.failure(it) },
        )

    private fun sessionToken(): String? = try {
        // A blank stored token counts as signed out, so the call is never made.
        credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        // A storage failure is logged and treated like a missing token, giving NotSignedIn rather
        // than an exception.
        Logger.i("CommerceAgentService", "CredentialStorage unavailable: ${e.message}")
        null
    }

    private fun errorMessage(body: String): String {
        val parsed = runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body) }.getOrNull()
        parsed?.message?.takeIf { it.isNotBlank() }?.let { return it }
        // Prefers the envelope's non-blank message, then the first 200 characters of the raw body,
        // then "Request rejected" for an empty or blank body.
        return body.take(200).ifBlank { "Request rejected" }
    }

    /** Body serialized into exactly `{ "reason": "..." }`. */
    @Serializable
    private data class ReasonBody(val reason: String = "")

    companion object {
        /** Selectable summary windows. */
        val SUMMARY_WINDOWS: List<String> = listOf("24h", "7d", "30d")

        /** The full set of gateable actions. */
        val GATEABLE_ACTIONS: List<String> = listOf(
            "order.place", "refund.issue", "stock.adjust", "store.setActive", "store.remove",
        )

        /** Converts a major amount to minor units (x100); non-positive amounts give 0. */
        fun majorToMinor(major: Double): Long {
            if (major <= 0) return 0L
            // Rounds rather than truncates, because binary doubles drift: 19.99 * 100 is
            // 1998.9999999999998, which rounds to 1999 but would truncate to 1998.
            return kotlin.math.round(major * 100).toLong()
        }
    }
}

/** `{ "payload": <CommerceAgentPolicy | null> }` envelope for the policy endpoints. */
@Serializable
private data class PolicyEnvelope(val payload: CommerceAgentPolicy? = null)

/** Standard error-string envelope. */
@Serializable
private data class ErrorEnvelope(val message: String? = null)
