/*
 * Keeps the signed-in user's org AI policy and entitlement summary in state flows, and offers
 * one-off fetches for usage, invoices and audit events. An auth-state observer started at
 * construction drives refresh on sign-in and clears both values on sign-out. Every policy change
 * goes through updatePolicy, which completes the settled signal and pushes the policy to the
 * provider manager and auto-router. All requests share one pattern: read the stored access token,
 * send a GET with bearer auth and the app id header under a timeout, require status 200, then
 * decode a payload envelope.
 */
package com.seldaro.ai.policy

import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.aigateway.model.AiOrgPolicy
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Fetches and holds the calling user's enterprise AI policy so the two
 * client-side enforcement points — [AIProviderManager] (model/provider
 * allowlists) and [AutoRouter] (local-only lock) — can apply it.
 *
 * On sign-in it GETs `GET /api/ai/policy`. The endpoint emits
 * `{"payload": <policy> | null}`; the payload is an [AiOrgPolicy] or null.
 * A null/absent policy leaves both enforcement points permissive.
 *
 * The fetched policy is observable ([policy]), and each newly fetched
 * policy is pushed to the enforcement collaborators.
 */
class OrgPolicyManager(
    private val credentialStorage: Lazy<CredentialStorage>,
    private val httpClient: Lazy<HttpClient>,
    private val providerRegistry: Lazy<AIProviderRegistry>,
    private val autoRouter: Lazy<AutoRouter>,
) {

    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope, so the auth
     * observer's scope survives any other work launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Unknown keys are ignored, so extra fields in a response envelope do not make decoding throw
     * and fall back to permissive.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val baseUrl = "https://api.vendor.example"

    /**
     * Starts null, and null always means no policy, so nothing is enforced until a fetch returns
     * one.
     */
    private val _policy = MutableStateFlow<AiOrgPolicy?>(null)
    val policy: StateFlow<AiOrgPolicy?> = _policy.asStateFlow()

    private val _entitlements = MutableStateFlow<EntitlementSummary?>(null)

    /**
     * The caller's entitlement summary. Null until the first fetch — and a
     * failed fetch leaves it null too, which hides tier-gated widgets rather
     * than risking a wrong tier.
     */
    val entitlements: StateFlow<EntitlementSummary?> = _entitlements.asStateFlow()

    /**
     * Only refresh sets this to true, after a 200 body decodes. It is reset nowhere, so a later
     * failure or sign-out leaves it true.
     */
    private val _hasFetchedSuccessfully = MutableStateFlow(false)

    /**
     * True once any [refresh] has completed with a 200, even if the fetched
     * policy is null (permissive). False means the policy endpoint has never
     * been reached successfully.
     */
    val hasFetchedSuccessfully: StateFlow<Boolean> = _hasFetchedSuccessfully.asStateFlow()

    /**
     * A CompletableDeferred completes only once, and later complete calls return false without
     * effect, so repeated updatePolicy calls are harmless.
     */
    private val _settled = CompletableDeferred<Unit>()

    /**
     * Completes once the first policy state is known: fetched, failed, signed out, or no auth
     * available. Headless runs wait on it before checking the policy.
     */
    val settled: Deferred<Unit> = _settled

    init {
        // The collector handles emissions one at a time, so a sign-out that arrives during a
        // refresh is applied only after that refresh returns.
        scope.launch {
            try {
                // Mapping to a Boolean and dropping repeats means refresh runs only when the state
                // moves from signed out to signed in. Two Authenticated states in a row give true,
                // true, and the second is dropped.
                AuthHandler.shared().authState
                    .map { it is AuthState.Authenticated }
                    .distinctUntilChanged()
                    .collect { signedIn ->
                        if (signedIn) {
                            refresh()
                        } else {
                            updatePolicy(null)
                            _entitlements.value = null
                        }
                    }
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                // Cancellation is rethrown so that stopping the scope ends observation quietly
                // instead of being logged as missing auth.
                throw e
            } catch (e: Exception) {
                // Auth not available — stay permissive.
                Logger.i(TAG, "Auth observation unavailable; org policy stays permissive: ${e.message}")
                // The settled signal is completed here so that headless waiters do not hang when
                // the auth state cannot be observed at all.
                _settled.complete(Unit)
            }
        }
    }

    /**
     * Fetch the calling user's org policy and push it to the enforcement
     * collaborators. A non-200 or transport failure leaves the policy null
     * (permissive), so the app keeps working with no enterprise policy.
     */
    suspend fun refresh() {
        // A null or empty token counts as signed out. updatePolicy then completes settled, so
        // waiters are released even without a request.
        val token = sessionToken()
        if (token.isNullOrEmpty()) {
            updatePolicy(null)
            _entitlements.value = null
            return
        }
        // The entitlement summary is independent of the org policy and is fetched first.
        fetchEntitlements(token)
        try {
            // withTimeout throws TimeoutCancellationException, a subclass of
            // CancellationException. The timeout catch therefore has to come before the general
            // cancellation rethrow, or a slow endpoint would cancel the caller instead of leaving
            // the policy permissive.
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.value.get("$baseUrl/api/ai/policy") {
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                }
            }
            // A non-200 clears the policy but leaves hasFetchedSuccessfully as it was, so a true
            // from an earlier fetch stays true.
            if (response.status.value != 200) {
                Logger.i(TAG, "Org policy fetch returned HTTP ${response.status.value}; staying permissive")
                updatePolicy(null)
                return
            }
            val body = response.bodyAsText()
            val envelope = json.decodeFromString(PolicyEnvelope.serializer(), body)
            // The flag is set only after decoding succeeds. A malformed body throws before this
            // line and goes to the general catch, which clears the policy.
            _hasFetchedSuccessfully.value = true
            val fetched = envelope.payload
            updatePolicy(fetched)
            // For example, three allowed models, no provider allowlist and local-only off give
            // "models=3 providers=all localOnly=false". A null allowlist prints "all".
            val summary = if (fetched != null) {
                "models=${fetched.modelAllowlist?.size ?: "all"} " +
                    "providers=${fetched.providerAllowlist?.size ?: "all"} " +
                    "localOnly=${fetched.localOnlyMode}"
            } else {
                "none (permissive)"
            }
            Logger.i(TAG, "Org policy fetched: $summary")
        } catch (e: TimeoutCancellationException) {
            Logger.i(TAG, "Org policy fetch timed out; staying permissive")
            updatePolicy(null)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.i(TAG, "Org policy fetch failed (${e.message}); staying permissive")
            updatePolicy(null)
        }
    }

    /**
     * Fetch usage rows grouped by [groupBy]. Returns the raw rows or a
     * failure (the caller shows a retry/empty state).
     */
    suspend fun fetchUsage(groupBy: String): Result<List<OrgUsageRow>> {
        // A missing token becomes a failed Result rather than an exception, so callers handle
        // signed-out and network errors on the same path.
        val token = sessionToken() ?: return Result.failure(IllegalStateException("Not signed in"))
        return try {
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                // groupBy is percent-encoded, so a value with spaces, & or = stays one query
                // parameter. For example, "model name" is sent as "model%20name".
                httpClient.value.get("$baseUrl/api/ai/usage?groupBy=${groupBy.encodeURLParameter()}") {
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                }
            }
            // Any non-200 becomes an IllegalStateException whose message holds the status code,
            // such as "HTTP 403".
            if (response.status.value != 200) {
                Result.failure(IllegalStateException("HTTP ${response.status.value}"))
            } else {
                val envelope = json.decodeFromString(UsageEnvelope.serializer(), response.bodyAsText())
                Result.success(envelope.payload)
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(e)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Read the caller's entitlement summary so tier-gated widgets know the
     * real plan. A non-200 or failed fetch **clears** any prior value rather
     * than keeping a stale tier.
     */
    private suspend fun fetchEntitlements(token: String) {
        try {
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.value.get("$baseUrl/api/subscription/entitlements/summary") {
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                }
            }
            if (response.status.value != 200) {
                Logger.i(TAG, "Entitlement summary fetch returned HTTP ${response.status.value}; hiding widgets")
                // A non-200 clears any earlier summary, so the widgets never show a tier left over
                // from an earlier session.
                _entitlements.value = null
                return
            }
            val envelope = json.decodeFromString(EntitlementSummaryEnvelope.serializer(), response.bodyAsText())
            // The envelope payload may itself be null, so even a 200 can leave the entitlements
            // null and the tier-gated widgets hidden.
            _entitlements.value = envelope.payload
            Logger.i(TAG, "Entitlement summary fetched (plan=${envelope.payload?.planName ?: "none"})")
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.i(TAG, "Entitlement summary fetch failed (${e.message}); hiding widgets")
            _entitlements.value = null
        }
    }

    /**
     * Fetch the caller's invoice history. The caller decides what to render
     * from the rows.
     */
    suspend fun fetchInvoices(): Result<List<InvoiceSummary>> {
        val token = sessionToken() ?: return Result.failure(IllegalStateException("Not signed in"))
        return try {
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.value.get("$baseUrl/api/subscription/invoices") {
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                }
            }
            if (response.status.value != 200) {
                Result.failure(IllegalStateException("HTTP ${response.status.value}"))
            } else {
                val envelope = json.decodeFromString(InvoiceListEnvelope.serializer(), response.bodyAsText())
                Result.success(envelope.payload)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch the caller's recent audit events, newest first. Issued in
     * `format=jsonl` for client-side parsing and bounded to the last
     * [windowDays] days (clamped to 1..90).
     */
    suspend fun fetchAuditLog(windowDays: Int = 89): Result<List<AuditLogEntry>> {
        val token = sessionToken() ?: return Result.failure(IllegalStateException("Not signed in"))
        val nowMillis = Clock.System.now().toEpochMilliseconds()
        // coerceIn keeps the window between 1 and 90 days, so 0 becomes 1 and 500 becomes 90. The
        // Int times Long product is a Long, so the default 89 gives 89 × 86,400,000 =
        // 7,689,600,000 ms before now without overflow.
        val fromMillis = nowMillis - windowDays.coerceIn(1, 90) * DAY_MILLIS
        return try {
            // The audit export has a longer timeout than the other requests because it can return
            // up to ninety days of lines.
            val response = withTimeout(AUDIT_FETCH_TIMEOUT_MS) {
                httpClient.value.get("$baseUrl/api/auditlog/export?format=jsonl&from=$fromMillis") {
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                }
            }
            if (response.status.value != 200) {
                Result.failure(IllegalStateException("HTTP ${response.status.value}"))
            } else {
                // asReversed gives a reversed view of the parsed list, so the last line of the
                // export comes first.
                Result.success(parseAuditLogNdjson(response.bodyAsText()).asReversed())
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(e)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Any exception from credential storage becomes null, which every caller treats as signed out.
     */
    private fun sessionToken(): String? {
        return try {
            credentialStorage.value.get("access_token")
        } catch (e: Exception) {
            Logger.i(TAG, "CredentialStorage unavailable: ${e.message}")
            null
        }
    }

    /**
     * The policy flow is written before settled completes, so a waiter resumed by settled already
     * sees the new value.
     */
    private fun updatePolicy(policy: AiOrgPolicy?) {
        val previous = _policy.value
        _policy.value = policy
        _settled.complete(Unit)
        // Only push when there is something to enforce or a change to apply;
        // a null→null transition (app start, no session) is a no-op.
        if (previous == null && policy == null) return
        applyToEnforcementPoints(policy)
    }

    /**
     * Each collaborator gets its own try, so a failure in the provider manager still lets the
     * auto-router receive the local-only lock. A registry that is not an AIProviderManager is
     * skipped by the safe cast.
     */
    private fun applyToEnforcementPoints(policy: AiOrgPolicy?) {
        try {
            (providerRegistry.value as? AIProviderManager)?.applyPolicy(
                providerAllowlist = policy?.providerAllowlist,
                modelAllowlist = policy?.modelAllowlist,
                localOnly = policy?.localOnlyMode ?: false,
            )
        } catch (e: Exception) {
            Logger.w(TAG, "Could not apply org policy to provider manager: ${e.message}")
        }
        try {
            autoRouter.value.setOrgLocked(policy?.localOnlyMode ?: false)
        } catch (e: Exception) {
            Logger.w(TAG, "Could not apply org lock to auto-router: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "OrgPolicyManager"
        const val APP_ID = "YOUR_APP_ID"
        /**
         * Ten seconds per request for the policy, entitlement, usage and invoice fetches. A day is
         * 86,400,000 ms, which is 24 × 60 × 60 × 1000.
         */
        const val FETCH_TIMEOUT_MS = 10_000L
        const val AUDIT_FETCH_TIMEOUT_MS = 20_000L
        const val DAY_MILLIS = 86_400_000L
    }
}
