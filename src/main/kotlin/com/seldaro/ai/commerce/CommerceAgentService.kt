/*
 * Wraps the commerce gateway's HTTP API behind one observable CommerceAgentState. Loaders for
 * policy, approvals, activity, triggers and summary read the stored session token and fetch under
 * a 12-second timeout. Each folds its outcome into that state: 2xx sets Granted and fills data,
 * 401/403 sets Forbidden, and anything else sets an error line. Mutations go through mutate, which
 * turns the HTTP outcome into a Result carrying a typed CommerceAgentException, and on success
 * they call the relevant loaders again so the state matches the server. Two previews hand the
 * cached policy, which refreshPolicy or refreshAll must have loaded first, to replayPolicy or
 * forwardWhatIf together with either the loaded activity or returns fetched with a separate
 * Commerce pack API key.
 */
package com.seldaro.ai.commerce

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Sent as the X-App-ID header by auth, so only requests built with auth(token) carry it; the first
 * three loaders set only the Authorization header themselves.
 */
private const val APP_ID = "com.seldaro.ai"

/** Poll interval for commerce data. */
internal const val COMMERCE_POLL_INTERVAL_MS = 20_000L

/**
 * Log tag shared by every Logger call in this class.
 */
private const val TAG = "CommerceAgentService"

/** Upper bound for a single fetch. */
private const val FETCH_TIMEOUT_MS = 12_000L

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
     * ignoreUnknownKeys lets extra server fields pass, and isLenient accepts loosely formatted
     * JSON. explicitNulls = false reads missing nullable fields as null and leaves null properties
     * out when encoding, which also shapes the savePolicy body. coerceInputValues turns nulls or
     * unknown enum values for non-null properties into their defaults instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Single source of truth for the screen. Every method updates it with copy(...) on the current
     * value, so fields owned by other loaders survive each write.
     */
    private val _state = MutableStateFlow(CommerceAgentState())

    /** Observable state for the screen. */
    public val state: StateFlow<CommerceAgentState> = _state.asStateFlow()

    /** Same flow as [state]. */
    public val pendingApprovals: StateFlow<CommerceAgentState> = state

    /**
     * Pull refresh: policy, the pending-approval queue, the activity feed and the triggers.
     */
    public suspend fun refreshAll() {
        // sessionToken already maps blank to null, so this check is effectively a null check.
        val token = sessionToken()
        if (token.isNullOrBlank()) {
            // Unlike the individual loaders, this replaces the whole state with a fresh one,
            // dropping any cached policy, approvals, activity and triggers.
            _state.value = CommerceAgentState(access = CommerceAccess.SignedOut)
            return
        }

        // Policy runs first because it is the only loader here that clears error at start; later
        // loaders can still set a new error and do not clear this one. Each call awaits the
        // previous, so four sequential round-trips of up to 12 s each.
        refreshPolicy()
        refreshApprovals()
        refreshActivity()
        refreshTriggers()
    }

    /** Load (or reload) the policy. HTTP 401/403 here marks access as forbidden. */
    public suspend fun refreshPolicy() {
        val token = sessionToken()
        // Only access is changed here; loading flags and cached data stay as they were.
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // Clearing error here means a stale message from any earlier call disappears once the
        // policy is reloaded.
        _state.value = _state.value.copy(policyLoading = true, error = null)
        try {
            // On timeout this throws TimeoutCancellationException, which the catch below records
            // as a load failure.
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.get("$baseUrl$POLICY_PATH") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            when {
                response.status.value in 200..299 -> {
                    // payload is nullable, so a 2xx with no payload still sets Granted but leaves
                    // policy null, and both previews then refuse to run.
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
                // Both statuses are treated alike and set no error text; the screen is expected to
                // read access instead.
                response.status.value == 403 || response.status.value == 401 -> {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        policyLoading = false,
                    )
                }
                else -> {
                    // Any other status, including 3xx and 5xx, keeps the current access and policy
                    // and only records the code, e.g. "Request failed (HTTP 502)".
                    _state.value = _state.value.copy(
                        policyLoading = false,
                        error = "Request failed (HTTP ${response.status.value})",
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            Logger.w(TAG, "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                policyLoading = false,
                error = "Could not reach the commerce gateway",
            )
        } catch (e: CancellationException) {
            // Only cancellations other than a timeout reach here, because the timeout catch sits
            // first and TimeoutCancellationException is itself a CancellationException. Rethrowing
            // keeps coroutine cancellation working.
            throw e
        } catch (e: Exception) {
            // Covers network failures and JSON decode errors alike. The exception message is shown
            // when present, otherwise the fallback text.
            Logger.w(TAG, "commerce load failed: ${e.message}")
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
        // Unlike refreshPolicy, this does not clear error, so a message from an earlier call stays
        // visible during and after a successful load.
        _state.value = _state.value.copy(approvalsLoading = true)
        try {
            val response = withTimeout(FETCH_TIMEOUT_MS) {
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
                    // The fetched list replaces the queue outright, so an item approved elsewhere
                    // drops out on the next refresh.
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
        } catch (e: TimeoutCancellationException) {
            // Same outcome as the policy timeout but without a log line.
            _state.value = _state.value.copy(approvalsLoading = false, error = "Could not reach the commerce gateway")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                approvalsLoading = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }


    /** Reload the first page of the activity feed and the access state. */
    suspend fun refreshActivity() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // isLoading is shared with loadMoreActivity, so either call drives the same spinner.
        _state.value = _state.value.copy(isLoading = true)
        try {
                    val list = withTimeout(FETCH_TIMEOUT_MS) {
                        httpClient.get("$baseUrl$ACTIVITY_PATH") {
                            headers { append("Authorization", "Bearer $token") }
                            // First page is fixed at 20 entries; later pages come from
                            // loadMoreActivity with the returned cursor.
                            parameter("limit", 20)
                        }
                    }
            when {
                list.status.value in 200..299 -> {
                    val env = json.decodeFromString<ActivityEnvelope>(list.bodyAsText())
                    // A blank nextCursor is stored as null, e.g. "" → null, which makes
                    // loadMoreActivity a no-op on the next call.
                    _state.value = _state.value.copy(
                        activity = env.payload,
                        activityCursor = env.nextCursor?.takeIf { it.isNotBlank() },
                        access = CommerceAccess.Granted,
                        isLoading = false,
                    )
                }
                list.status.value == 401 || list.status.value == 403 ->
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden, isLoading = false,
                    )
                else -> _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Request failed (HTTP ${list.status.value})",
                )
            }
        } catch (e: TimeoutCancellationException) {
            _state.value = _state.value.copy(isLoading = false, error = "Could not reach the commerce gateway")
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Logger.w(TAG, "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false,
                error = e.message ?: "Could not reach the commerce gateway")
        }
    }

    /** Append the next page of the activity feed, requested with the
     *  cursor from the last page. No-ops when there is no cursor or no
     *  session token. */
    suspend fun loadMoreActivity() {
        // Reads the cursor before any network work, so without a prior page carrying a cursor
        // nothing is requested and isLoading is untouched.
        val cursor = _state.value.activityCursor ?: return
        // A missing token returns silently here, without marking access SignedOut as the other
        // loaders do.
        val token = sessionToken() ?: return
        _state.value = _state.value.copy(isLoading = true)
        try {
                    val list = withTimeout(FETCH_TIMEOUT_MS) {
                        httpClient.get("$baseUrl$ACTIVITY_PATH") {
                            headers { append("Authorization", "Bearer $token") }
                            parameter("limit", 20)
                            parameter("cursor", cursor)
                        }
                    }
            when {
                list.status.value in 200..299 -> {
                    val env = json.decodeFromString<ActivityEnvelope>(list.bodyAsText())
                    // The new page is appended after the existing entries. Unlike refreshActivity,
                    // access is not set to Granted on success.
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
                    error = "Request failed (HTTP ${list.status.value})",
                )
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // Logged and shown like the other loaders; the cursor is kept, so calling again
            // retries the same page.
            Logger.w(TAG, "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false,
                error = e.message ?: "Could not reach the commerce gateway")
        }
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
        // Each early return below resets triggersLoading itself, since the catch blocks do not run
        // on those paths.
        _state.value = _state.value.copy(triggersLoading = true)
        try {
            val res = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.get("$baseUrl/api/ai/v1/commerce/triggers") { auth(token) }
            }
            val status = res.status.value
            // Non-2xx statuses are handled before the body is read, so error bodies are never
            // decoded as triggers.
            if (status !in 200..299) {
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
            // A body that fails to decode throws into the generic catch, leaving the previous
            // triggers in place.
            val env = json.decodeFromString(TriggersEnvelope.serializer(), text)
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                triggers = env.payload,
                triggersLoading = false,
            )
        } catch (e: TimeoutCancellationException) {
            _state.value = _state.value.copy(triggersLoading = false, error = "Could not reach the commerce gateway")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "commerce load failed: ${e.message}")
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
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return Result.failure(CommerceAgentException.NotSignedIn())
        }
        // Clears error at start, yet no failure path below writes error again; failures reach the
        // caller only through the returned Result.
        _state.value = _state.value.copy(summaryLoading = true, error = null)
        try {
            val res = withTimeout(FETCH_TIMEOUT_MS) {
                // The window value is percent-encoded before being appended as the query value;
                // the companion's values such as "7d" or "24h" pass through unchanged.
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
                // Other HTTP failures leave access unchanged and only end the loading flag.
                _state.value = _state.value.copy(summaryLoading = false)
                return Result.failure(
                    CommerceAgentException.Transport("Could not load summary (HTTP ${res.status.value})")
                )
            }
            val text = res.bodyAsText()
            val payload = json.decodeFromString(SummaryEnvelope.serializer(), text).payload
            // A 2xx envelope without payload is reported as a Transport failure, and the cached
            // summary is kept.
            if (payload == null) {
                _state.value = _state.value.copy(summaryLoading = false)
                return Result.failure(CommerceAgentException.Transport("Server returned no summary payload"))
            }
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                summary = payload,
                summaryLoading = false,
            )
            // The same summary is both stored in state and returned, so callers can use either.
            return Result.success(payload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Decode errors and network failures alike become Transport with the exception
            // message.
            Logger.w(TAG, "summary load failed: ${e.message}")
            _state.value = _state.value.copy(summaryLoading = false)
            return Result.failure(
                CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway")
            )
        }
    }



    /**
     * Asks the gateway to set up the commerce agent. On success it decodes the provision payload
     * and reloads policy and triggers before returning, so state reflects what was created;
     * failures from mutate pass through unchanged.
     */
    suspend fun provisionAgent(): Result<ProvisionResult> {
        val r = mutate { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/provision") {
                contentType(ContentType.Application.Json)
                auth(token)
            }
        }
        // map is inline, so the suspend refresh calls and the early return inside the lambda act
        // on provisionAgent itself.
        return r.map { body ->
            val envelope = json.decodeFromString(ProvisionEnvelope.serializer(), body)
            val result = envelope.payload
                ?: return Result.failure(CommerceAgentException.Transport("Server returned no provision payload"))
            // Both refreshes finish before the result is returned; their own failures only touch
            // state and do not change this Result.
            refreshPolicy()
            refreshTriggers()
            result
        }
    }

    /**
     * Persist a full policy replacement.
     * On success, reflects the server's returned policy in state and marks access as granted.
     */
    suspend fun savePolicy(policy: CommerceAgentPolicy): Result<CommerceAgentPolicy> {
        // The whole policy is sent as the PUT body, so fields left null are omitted from the JSON
        // (explicitNulls = false) rather than sent as null.
        val r = mutate { token ->
            httpClient.put("$baseUrl/api/ai/v1/commerce/policy") {
                contentType(ContentType.Application.Json)
                auth(token)
                setBody(json.encodeToString(CommerceAgentPolicy.serializer(), policy))
            }
        }
        // State changes only when the response carries a payload; a 2xx with an empty envelope
        // leaves the cached policy as it was.
        if (r.isSuccess) {
            val body = r.getOrNull()
            val envelope = body?.let { json.decodeFromString(PolicyEnvelope.serializer(), it) }
            envelope?.payload?.let { saved ->
                _state.value = _state.value.copy(access = CommerceAccess.Granted, policy = saved)
            }
        }
        // Decodes the body a second time to build the typed Result; an empty payload becomes a
        // Transport failure even though the HTTP call succeeded.
        return r.toPolicyResult()
    }

    /** POST `/approvals/{id}/approve`. */
    suspend fun approve(requestId: String, reason: String? = null): Result<Unit> =
        decideOnApproval(requestId, approve = true, reason = reason)

    /** POST `/approvals/{id}/reject`. */
    suspend fun reject(requestId: String, reason: String): Result<Unit> =
        decideOnApproval(requestId, approve = false, reason = reason)

    /**
     * Shared by approve and reject: posts the decision for one request and then reloads the queue
     * and the feed. A 404 is reported as NotFound carrying requestId.
     */
    private suspend fun decideOnApproval(
        requestId: String,
        approve: Boolean,
        reason: String?,
    ): Result<Unit> {
        // Selects the path suffix, e.g. approve = false posts to /approvals/{id}/reject.
        val verb = if (approve) "approve" else "reject"
        val outcome = mutate(notFoundId = requestId) { token ->
            httpClient.post(
                "$baseUrl/api/ai/v1/commerce/approvals/${requestId.encodeURLPathPart()}/$verb"
            ) {
                contentType(ContentType.Application.Json)
                auth(token)
                // A null reason is sent as an empty string, so the body always has the reason key.
                setBody(json.encodeToString(ReasonBody.serializer(), ReasonBody(reason ?: "")))
            }
        }
        // On failure the refreshes are skipped; the error from mutate is returned as is.
        outcome.getOrElse { return Result.failure(it) }
        // Refresh approvals and activity after the decision.
        refreshApprovals()
        // Refreshed after the queue so the feed shows the action the decision produced.
        refreshActivity()
        return Result.success(Unit)
    }

    /**
     * Asks the gateway to undo one agent action. A 409 comes back as NotReversible and a 404 as
     * NotFound carrying actionId; after success only the activity feed is reloaded.
     */
    suspend fun revert(actionId: String): Result<Unit> {
        // actionId is passed positionally as notFoundId, so a 404 names it in NotFound.
        mutate(actionId) { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/actions/${actionId.encodeURLPathPart()}/revert") {
                auth(token)
            }
        }.getOrElse { return Result.failure(it) }
        // Only the feed is reloaded; approvals and policy are left as they are.
        refreshActivity()
        return Result.success(Unit)
    }

    /**
     * Replaces the trigger list on the server with the given list and then reloads it. No id is
     * passed to mutate, so a 404 yields NotFound with an empty id.
     */
    suspend fun saveTriggers(triggers: List<AgentTrigger>): Result<Unit> {
        mutate { token ->
            httpClient.put("$baseUrl/api/ai/v1/commerce/triggers") {
                contentType(ContentType.Application.Json)
                auth(token)
                setBody(json.encodeToString(TriggersBody.serializer(), TriggersBody(triggers)))
            }
        }.getOrElse { return Result.failure(it) }
        // Reloading rather than storing the sent list keeps server-assigned ids and values
        // authoritative.
        refreshTriggers()
        return Result.success(Unit)
    }


    /**
     * Enable or disable an existing trigger by id. The trigger list is
     * refreshed after a successful change.
     */
    suspend fun setTriggerEnabled(triggerId: String, enabled: Boolean): Result<Unit> {
        // Selects the path suffix, e.g. enabled = true posts to /triggers/{id}/enable.
        val verb = if (enabled) "enable" else "disable"
        // triggerId is passed positionally as notFoundId, so a 404 reports NotFound(triggerId).
        return mutate(triggerId) { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/triggers/${triggerId.encodeURLPathPart()}/$verb") {
                auth(token)
            }
        }.fold(
            onSuccess = {
                refreshTriggers()
                Result.success(Unit)
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Manually fire a trigger via POST /triggers/{id}/fire. After a successful
     * fire the approval queue and the activity feed are refreshed.
     */
    suspend fun fireTrigger(triggerId: String): Result<Unit> {
        // A fired trigger can queue approvals or record actions, hence both reloads on success;
        // triggers themselves are not reloaded.
        return mutate(triggerId) { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/triggers/${triggerId.encodeURLPathPart()}/fire") {
                auth(token)
            }
        }.fold(
            onSuccess = {
                refreshApprovals()
                refreshActivity()
                Result.success(Unit)
            },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Re-evaluate the cached policy against the most recent entries of the
     * in-memory activity feed without a server round-trip. Returns null when
     * no policy is cached.
     */
    fun previewPolicyOverRecentActivity(count: Int = 25): PolicyReplayResult? {
        // Reads a snapshot of state, so a concurrent refresh does not change this run's inputs.
        val policy = _state.value.policy ?: return null
        // Takes the first count entries as the feed stores them; a count larger than the feed
        // takes all, and a negative count makes take throw.
        val recent = _state.value.activity.take(count)
        return replayPolicy(policy, recent)
    }


    // The Commerce pack API key, or null when it is missing, blank or storage is unavailable.
    private fun commerceApiKey(): String? = try {
        // Separate credential from the session token, used only by previewForwardWhatIf; storage
        // exceptions are logged and treated as no key.
        credentialStorage.get("pack_commerce_api_key")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Logger.i(TAG, "CredentialStorage unavailable: ${e.message}")
        null
    }

    /**
     * Builds a forward preview of the cached policy against current returns. It needs a cached
     * policy and the Commerce pack API key, fetches returns with that key, converts each refund to
     * minor units and passes them to forwardWhatIf. It never writes to state.
     */
    suspend fun previewForwardWhatIf(): Result<ForwardWhatIfResult> {
        // Both preconditions fail as Rejected before any request, so the screen can show the
        // message as guidance.
        val policy = _state.value.policy
            ?: return Result.failure(CommerceAgentException.Rejected("Save a policy first to preview it."))
        val key = commerceApiKey()
            ?: return Result.failure(
                CommerceAgentException.Rejected(
                    "The forward preview reads your current returns through the commerce gateway, which needs the Commerce pack API key. Add it in Settings → Domain Packs."
                )
            )
        return try {
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.get("$baseUrl/api/ai/v1/returns") {
                    // This call authenticates with the API key header only, with no bearer token
                    // or X-App-ID.
                    header("X-API-Key", key)
                }
            }
            when (response.status.value) {
                in 200..299 -> {}
                // A 401/403 returns RequiresStoreAdmin without demoting access in state, unlike
                // the loaders and mutate.
                401, 403 -> return Result.failure(CommerceAgentException.RequiresStoreAdmin())
                else -> return Result.failure(
                    CommerceAgentException.Transport("Could not read returns (HTTP ${response.status.value})")
                )
            }
            // An empty returns list still succeeds, passing no candidates to forwardWhatIf.
            val returns = json.decodeFromString<ReturnsEnvelope>(response.bodyAsText()).payload.returns
            // Each return's major-unit refund becomes minor units, e.g. 19.99 → 1999 and a
            // negative refund → 0.
            val candidates = returns.map {
                PendingRefundCandidate(
                    returnId = it.returnId,
                    orderId = it.orderId,
                    status = it.status,
                    amountMinor = majorToMinor(it.refundAmount),
                )
            }
            // Any exception thrown by forwardWhatIf is also caught below and reported as
            // Transport.
            Result.success(forwardWhatIf(policy, candidates))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Logger.w(TAG, "forward what-if returns load failed: ${e.message}")
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    // ── Transport plumbing ─────────────────────────────────────────────────
    private fun HttpRequestBuilder.auth(token: String) {
        // bearerAuth sets the Authorization header to "Bearer <token>".
        bearerAuth(token)
        header("X-App-ID", APP_ID)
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
            // The timeout sits inside the try, so a TimeoutCancellationException meets the
            // CancellationException catch and is rethrown.
            val response = withTimeout(FETCH_TIMEOUT_MS) { call() }
            when (response.status.value) {
                in 200..299 -> onOk(response.bodyAsText())
                401, 403 -> onForbidden()
                else -> onError("Request failed (HTTP ${response.status.value})")
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Logger.w(TAG, "commerce load failed: ${e.message}")
            onError(e.message ?: "Could not reach the commerce gateway")
        }
    }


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
        // Missing token returns NotSignedIn without changing state, unlike the loaders, which set
        // SignedOut.
        val token = sessionToken()
            ?: return Result.failure(CommerceAgentException.NotSignedIn())
        val response = try {
            // Network errors and non-cancellation failures during the call become Transport with
            // the exception message.
            withTimeout(FETCH_TIMEOUT_MS) { call(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(
                CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"),
            )
        }
        // An unreadable body becomes "", so status mapping still runs; a 2xx then yields an
        // empty-string success, which callers that decode it cannot parse.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        // Any exception thrown while mapping the status is reported as Transport, so callers only
        // ever see a Result or a cancellation.
        return try {
            resolveStatus(response, body, notFoundId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    /**
     * Maps one response to a Result using a body read beforehand. Only 401/403 touches state;
     * every other status leaves state alone and only chooses the failure type.
     */
    private fun resolveStatus(
        response: HttpResponse,
        body: String,
        notFoundId: String?,
    ): Result<String> = when (val code = response.status.value) {
        in 200..299 -> Result.success(body)
        // Only access changes, so screens watching access react to a lost grant during a mutation
        // as they would during a load.
        401, 403 -> {
            // Session expired / not a store admin — demote the grant in place, no exit.
            _state.value = _state.value.copy(access = CommerceAccess.Forbidden)
            Result.failure(CommerceAgentException.RequiresStoreAdmin())
        }
        409 -> Result.failure(CommerceAgentException.NotReversible())
        // The message comes from errorMessage, e.g. a 422 with {"message":"Limit too high"} gives
        // Rejected("Limit too high").
        400, 422 -> Result.failure(CommerceAgentException.Rejected(errorMessage(body)))
        // When no id was given, as for provisionAgent or saveTriggers, NotFound receives an empty
        // string.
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

    /**
     * Any storage exception is logged and treated as no token, so callers see it as signed out.
     */
    private fun sessionToken(): String? = try {
        credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Logger.i(TAG, "CredentialStorage unavailable: ${e.message}")
        null
    }

    private fun errorMessage(body: String): String {
        // Parse failures are swallowed; a body that is not the error envelope falls through to the
        // raw-text path.
        val parsed = runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body) }.getOrNull()
        parsed?.message?.takeIf { it.isNotBlank() }?.let { return it }
        // Without a usable message, at most the first 200 characters of the body are shown, e.g. a
        // 500-character HTML page is cut to 200; a blank body gives "Request rejected".
        return body.take(200).ifBlank { "Request rejected" }
    }

    /** Body serialized into exactly `{ "reason": "..." }`. */
    @Serializable
    private data class ReasonBody(val reason: String = "")


    /**
     * Wraps the list as {"triggers": [...]} for the PUT in saveTriggers.
     */
    @Serializable private data class TriggersBody(val triggers: List<AgentTrigger> = emptyList())

    /**
     * Path and header constants for callers; several methods above build the same paths from
     * inline strings instead of these.
     */
    public companion object {
        public const val POLICY_PATH: String = "/api/ai/v1/commerce/policy"
        public const val APPROVALS_PATH: String = "/api/ai/v1/commerce/approvals"
        public const val ACTIONS_PATH: String = "/api/ai/v1/commerce/actions"
        public const val ACTIVITY_PATH: String = "/api/ai/v1/commerce/activity"
        public const val TRIGGERS_PATH: String = "/api/ai/v1/commerce/triggers"
        public const val PROVISION_PATH: String = "/api/ai/v1/commerce/provision"
        public const val SUMMARY_PATH: String = "/api/ai/v1/commerce/summary"
        /**
         * One of the SUMMARY_WINDOWS values, which summary sends percent-encoded as its window
         * query parameter.
         */
        public const val DEFAULT_SUMMARY_WINDOW: String = "7d"
        public val SUMMARY_WINDOWS: List<String> = listOf("24h", "7d", "30d")
        public const val RETURNS_PATH: String = "/api/ai/v1/returns"
        public const val API_KEY_HEADER: String = "X-API-Key"
        /**
         * Same value as the default count of previewPolicyOverRecentActivity.
         */
        public const val DEFAULT_REPLAY_COUNT: Int = 25
        /**
         * The action kinds a policy can gate, listed in this order.
         */
        public val GATEABLE_ACTIONS: List<String> = listOf("refund", "price", "coupon")

        /** Major units to minor units (×100, rounded half-even); non-positive amounts give 0. */
        public fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else round(major * 100.0).toLong()
    }
}
