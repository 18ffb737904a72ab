package com.seldaro.ai.commerce

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Commerce control panel and activity feed over the AI gateway's Commerce API,
 * called with the stored session token.
 *
 * Loading the policy doubles as the access check: HTTP 403 / 401 →
 * [CommerceAccess.Forbidden]; HTTP 2xx → [CommerceAccess.Granted].
 */
public class CommerceAgentService(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = "https://api.commerce-gateway.example",
) {
    /**
     * The lenient parse lets small server-side schema changes through. Unknown keys are dropped,
     * and a null or unknown enum value falls back to the property default when one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    private val _state = MutableStateFlow(CommerceAgentState())

    /** Observable state for the screen. */
    public val state: StateFlow<CommerceAgentState> = _state.asStateFlow()

    /** Same flow as [state]. */
    public val pendingApprovals: StateFlow<CommerceAgentState> = state

    /**
     * Pull refresh: policy, the pending-approval queue, the activity feed and the triggers.
     */
    public suspend fun refreshAll() {
        // refreshAll treats a blank token like a missing one and replaces the whole state,
        // dropping any loaded policy, approvals and error. The single refreshes below only check
        // for null and keep the rest of the state.
        val token = sessionToken()
        if (token.isNullOrBlank()) {
            _state.value = CommerceAgentState(access = CommerceAccess.SignedOut)
            return
        }

        // The calls run one after another, and each reads the token again. Whichever finishes last
        // sets access and can overwrite the error.
        refreshPolicy()
        refreshApprovals()
        refreshActivity()
        refreshTriggers()
    }

    /** Load (or reload) the policy. HTTP 401/403 here marks access as forbidden. */
    public suspend fun refreshPolicy() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        _state.value = _state.value.copy(policyLoading = true, error = null)
        try {
            // On timeout this throws TimeoutCancellationException. That is a
            // CancellationException, so the catch below rethrows it and no error is recorded.
            val response = withTimeout(12_000) {
                httpClient.get("$baseUrl$POLICY_PATH") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            when {
                response.status.value in 200..299 -> {
                    // A body that fails to decode throws into the generic catch and is shown as
                    // the error message.
                    val policy = json.decodeFromString(
                        PolicyEnvelope.serializer(),
                        response.bodyAsText(),
                    ).payload
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Granted,
                        policy = policy,
                        policyLoading = false,
                    )
                }
                // 401 and 403 both mean forbidden here, not signed out. A signed-out state comes
                // only from a missing token.
                response.status.value == 403 || response.status.value == 401 -> {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        policyLoading = false,
                    )
                }
                else -> {
                    _state.value = _state.value.copy(
                        policyLoading = false,
                        error = "Request failed (HTTP ${response.status.value})",
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not reported as a load failure.
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                policyLoading = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /** Load (or reload) the pending agent-action queue. */
    public suspend fun refreshApprovals() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // The error is not cleared here, so an error left by refreshPolicy stays after a
        // successful approvals load.
        _state.value = _state.value.copy(approvalsLoading = true)
        try {
            val response = withTimeout(12_000) {
                httpClient.get("$baseUrl$APPROVALS_PATH") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            when {
                response.status.value in 200..299 -> {
                    val actions = json.decodeFromString(
                        ApprovalsEnvelope.serializer(),
                        response.bodyAsText(),
                    ).payload
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Granted,
                        approvals = actions,
                        approvalsLoading = false,
                    )
                }
                response.status.value == 401 || response.status.value == 403 -> {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        approvalsLoading = false,
                    )
                }
                else -> {
                    _state.value = _state.value.copy(
                        approvalsLoading = false,
                        error = "Request failed (HTTP ${response.status.value})",
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                approvalsLoading = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /**
     * In majorToMinor, 19.99 gives 1999, a tie such as 0.125 gives 12, and NaN gives 0.
     */
    public companion object {
        /**
         * Paths are appended to baseUrl as they are, so baseUrl must not end with a slash.
         */
        public const val POLICY_PATH: String = "/api/ai/v1/commerce/policy"
        public const val APPROVALS_PATH: String = "/api/ai/v1/commerce/approvals"
        public const val ACTIONS_PATH: String = "/api/ai/v1/commerce/actions"
        public const val ACTIVITY_PATH: String = "/api/ai/v1/commerce/activity"
        public const val TRIGGERS_PATH: String = "/api/ai/v1/commerce/triggers"
        public const val PROVISION_PATH: String = "/api/ai/v1/commerce/provision"
        public const val SUMMARY_PATH: String = "/api/ai/v1/commerce/summary"
        public const val DEFAULT_SUMMARY_WINDOW: String = "7d"
        public val SUMMARY_WINDOWS: List<String> = listOf("24h", "7d", "30d")
        public const val RETURNS_PATH: String = "/api/ai/v1/returns"
        public const val API_KEY_HEADER: String = "X-API-Key"
        public const val DEFAULT_REPLAY_COUNT: Int = 25
        public val GATEABLE_ACTIONS: List<String> = listOf("refund", "price", "coupon")

        /** Major units to minor units (×100, rounded half-even); non-positive amounts give 0. */
        public fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else round(major * 100.0).toLong()
    }
}
