package com.seldaro.ai.commerce

import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

// This file shows part 3 of 10 of the CommerceAgentService class. It deals with refreshing the
// store triggers and loading the commerce summary, and uses these members declared in other parts:
//   val SUMMARY_WINDOWS: List<String> (companion)
//   val GATEABLE_ACTIONS: List<String> (companion)
//   fun HttpRequestBuilder.auth(token: String)
//   private fun sessionToken(): String?
class CommerceAgentService private constructor(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val baseUrl: String,
    private val json: Json,
    private val _state: MutableStateFlow<CommerceAgentState>,
) {
    /**
     * majorToMinor rounds instead of truncating, so 19.99 becomes 1999 even if 19.99 * 100 lands
     * just below 1999 in floating point; 0.0 and negatives give 0.
     */
    companion object {
        /** Converts a major-unit amount to minor units (cents); non-positive amounts become 0. */
        fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else round(major * 100.0).toLong()
    }

    /**
     * Fetches the trigger catalogue. A 401/403 is surfaced as
     * [CommerceAccess.Forbidden]; any other failure sets the error line but
     * leaves the access state untouched.
     */
    suspend fun refreshTriggers() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // error is not cleared here, unlike in summary, so an earlier message stays after a
        // successful refresh.
        _state.value = _state.value.copy(triggersLoading = true)
        try {
            // The 12-second limit covers only the get call; reading the body below runs without
            // it.
            val res = withTimeout(12_000L) {
                httpClient.get("$baseUrl/api/ai/v1/commerce/triggers") { auth(token) }
            }
            val status = res.status.value
            if (status !in 200..299) {
                // Only 401 and 403 change access; every other status leaves it as it was.
                if (status == 401 || status == 403) {
                    // Commerce routes active, but not granted for this user.
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        triggersLoading = false,
                    )
                    return
                }
                _state.value = _state.value.copy(
                    triggersLoading = false,
                    error = "Request failed (HTTP ${status})",
                )
                return
            }
            val text = res.bodyAsText()
            // A malformed body throws here and is reported through the generic catch below.
            val env = json.decodeFromString(TriggersEnvelope.serializer(), text)
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                triggers = env.payload,
                triggersLoading = false,
            )
        } catch (e: CancellationException) {
            // withTimeout signals a timeout with a CancellationException, so a timed-out request
            // is rethrown here as well, not turned into an error message, and triggersLoading is
            // not reset on that path.
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                triggersLoading = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /**
     * Loads the commerce summary for [window]. A 401/403 is surfaced as
     * [CommerceAccess.Forbidden] and fails with
     * [CommerceAgentException.RequiresStoreAdmin]; other failures fail with
     * [CommerceAgentException.Transport].
     */
    suspend fun summary(window: String): Result<CommerceAgentSummary> {
        // Without a session token no request is sent and access becomes SignedOut.
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return Result.failure(CommerceAgentException.NotSignedIn())
        }
        _state.value = _state.value.copy(summaryLoading = true, error = null)
        try {
            val res = withTimeout(12_000L) {
                // The window value is escaped so it cannot break the query string.
                httpClient.get("$baseUrl/api/ai/v1/commerce/summary?window=" + window.encodeURLPathPart()) {
                    auth(token)
                }
            }
            val status = res.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        summaryLoading = false,
                    )
                    return Result.failure(CommerceAgentException.RequiresStoreAdmin())
                }
                _state.value = _state.value.copy(summaryLoading = false)
                return Result.failure(
                    CommerceAgentException.Transport("Could not load summary (HTTP ${res.status.value})")
                )
            }
            val text = res.bodyAsText()
            val payload = json.decodeFromString(SummaryEnvelope.serializer(), text).payload
            // A 2xx reply with no payload still counts as a failure and does not mark access
            // Granted.
            if (payload == null) {
                _state.value = _state.value.copy(summaryLoading = false)
                return Result.failure(CommerceAgentException.Transport("Server returned no summary payload"))
            }
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                summary = payload,
                summaryLoading = false,
            )
            return Result.success(payload)
        } catch (e: CancellationException) {
            // Cancellation and timeouts propagate here too, so summaryLoading stays true on that
            // path.
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "summary load failed: ${e.message}")
            _state.value = _state.value.copy(summaryLoading = false)
            return Result.failure(
                CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway")
            )
        }
    }
}
