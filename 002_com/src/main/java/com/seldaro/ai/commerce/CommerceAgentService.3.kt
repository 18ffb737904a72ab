package com.seldaro.ai.commerce

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class CommerceAgentService(
    private val client: HttpClient,
    private val gatewayBase: String,
    private val signalsPath: String,
    private val draftPath: String,
    private val sessionTokenProvider: () -> String?,
) {
    /**
     * round() rather than toLong() on the product: 19.99 * 100.0 is 1998.9999999999998, which
     * rounds to 1999 but would truncate to 1998.
     */
    companion object {
        /** Convert a major amount to integer minor units (hundredths);
         *  non-positive amounts give 0. */
        fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else kotlin.math.round(major * 100.0).toLong()
    }
    private val json = Json {
        // Fields the gateway adds to the envelope are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val _state = MutableStateFlow(CommerceAgentState())
    val state: StateFlow<CommerceAgentState> = _state.asStateFlow()

    /** Reload the first page of the activity feed and the access state. */
    suspend fun refreshActivity() {
        val token = sessionToken()
        // Without a token no request is made; isLoading stays unchanged.
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        _state.value = _state.value.copy(isLoading = true)
        try {
                    // withTimeout throws TimeoutCancellationException, a CancellationException, so
                    // a timeout is rethrown below rather than turned into errorMessage.
                    val list = withTimeout(12_000L) {
                        client.get("$gatewayBase/v1/commerce/activity") {
                            headers { append("Authorization", "Bearer $token") }
                            parameter("limit", 20)
                        }
                    }
            when {
                list.status.value in 200..299 -> {
                    val env = json.decodeFromString<ActivityEnvelope>(list.bodyAsText())
                    // Replaces the list with the first page; a blank nextCursor becomes null so
                    // loadMoreActivity stops.
                    _state.value = _state.value.copy(
                        activity = env.payload,
                        activityCursor = env.nextCursor?.takeIf { it.isNotBlank() },
                        access = CommerceAccess.Granted,
                        isLoading = false,
                    )
                }
                // Both 401 and 403 map to Forbidden; activity already loaded is kept.
                list.status.value == 401 || list.status.value == 403 ->
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden, isLoading = false,
                    )
                else -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Request failed (HTTP ${list.status.value})",
                )
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false,
                errorMessage = e.message ?: "Could not reach the commerce gateway")
        }
    }

    /** Append the next page of the activity feed, requested with the
     *  cursor from the last page. No-ops when there is no cursor or no
     *  session token. */
    suspend fun loadMoreActivity() {
        // A null cursor means the last page was reached, so this returns without a request or any
        // state change.
        val cursor = _state.value.activityCursor ?: return
        val token = sessionToken() ?: return
        _state.value = _state.value.copy(isLoading = true)
        try {
                    val list = withTimeout(12_000L) {
                        client.get("$gatewayBase/v1/commerce/activity") {
                            headers { append("Authorization", "Bearer $token") }
                            parameter("limit", 20)
                            parameter("cursor", cursor)
                        }
                    }
            when {
                list.status.value in 200..299 -> {
                    val env = json.decodeFromString<ActivityEnvelope>(list.bodyAsText())
                    // Appends to the loaded pages; access is left as it was, unlike a refresh.
                    _state.value = _state.value.copy(
                        activity = _state.value.activity + env.payload,
                        activityCursor = env.nextCursor?.takeIf { it.isNotBlank() },
                        isLoading = false,
                    )
                }
                list.status.value == 401 || list.status.value == 403 ->
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden, isLoading = false,
                    )
                else -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Request failed (HTTP ${list.status.value})",
                )
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false,
                errorMessage = e.message ?: "Could not reach the commerce gateway")
        }
    }

}
