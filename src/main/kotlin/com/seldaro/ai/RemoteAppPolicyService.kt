package com.seldaro.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Fetches [RemoteAppPolicy] and exposes the merged [EffectiveAppPolicy].
 *
 *  - Until a policy is applied, [effective] holds the compiled-in defaults.
 *  - Agent execution is only gated OFF when the document says so — never inferred.
 *  - Every value is sanitized before use: version strings are length- and shape-bounded, the notice is
 *    length-capped.
 *  - Fetch is best-effort: no network, a non-200, or undecodable JSON keeps the current value.
 */
class RemoteAppPolicyService(
    private val httpClient: HttpClient,
    private val policyUrl: String = DEFAULT_POLICY_URL,
    private val currentVersion: String = SeldaroAiIdentity.VERSION_NAME,
) {
    /**
     * Unknown keys are ignored so a document with extra fields still decodes instead of being
     * dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val _effective = MutableStateFlow(EffectiveAppPolicy.COMPILED_IN)
    val effective: StateFlow<EffectiveAppPolicy> = _effective.asStateFlow()

    /** Fetch the remote policy and publish the merged value. Returns true if a policy was applied. */
    suspend fun refresh(): Boolean {
        val remote = fetch() ?: return false
        // An unsupported schema is rejected whole, so no field of it reaches the merge and the
        // current value stays.
        if (remote.schemaVersion !in RemoteAppPolicy.SUPPORTED_SCHEMA_VERSIONS) {
            Logger.w(TAG, "Ignoring policy with unsupported schema_version=${remote.schemaVersion}")
            return false
        }
        _effective.value = merge(remote)
        Logger.d(TAG, "Applied remote policy (minVersion=${remote.minVersion ?: "unset"})")
        return true
    }

    private fun merge(remote: RemoteAppPolicy): EffectiveAppPolicy {
        // A missing or malformed minimum becomes "0.0.0", which no version is below.
        val remoteMin = sanitizeVersion(remote.minVersion) ?: "0.0.0"
        val remoteRecommended = sanitizeVersion(remote.recommendedVersion)
            ?: SeldaroAiIdentity.RECOMMENDED_VERSION
        // The notice is cut to 500 chars; a notice that is blank after the cut is dropped.
        val notice = remote.notice?.take(MAX_NOTICE_CHARS)?.takeIf { it.isNotBlank() }
        // Execution stays enabled unless the document sets the flag to false; an absent flag
        // counts as true.
        return EffectiveAppPolicy(
            remoteMin,
            remoteRecommended,
            remote.agentExecutionEnabled ?: true,
            notice,
            true,
        )
    }

    private fun sanitizeVersion(raw: String?): String? {
        val value = raw?.trim() ?: return null
        if (value.isEmpty()) return null
        val parts = value.split(".")
        if (parts.size !in 1..4) return null
        // Each part must be 1 to 6 digits: "1.2.3" passes, while "1.2.3-beta" and "1..2" are
        // rejected.
        if (parts.any { !it.isNotEmpty() || it.length > 6 || !it.all(Char::isDigit) }) {
            Logger.w(TAG, "Rejecting malformed version in remote policy")
            return null
        }
        return value
    }

    private suspend fun fetch(): RemoteAppPolicy? = try {
        // A timeout yields null, handled like any failed fetch.
        withTimeoutOrNull(FETCH_TIMEOUT_MS) {
            val response = httpClient.get(policyUrl)
            if (response.status != HttpStatusCode.OK) {
                Logger.d(TAG, "Policy fetch returned ${response.status.value}; keeping defaults")
                null
            } else {
                json.decodeFromString(RemoteAppPolicy.serializer(), response.body<String>())
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so the caller's cancellation is not swallowed by the catch below.
        throw cancelled
    } catch (e: Exception) {
        Logger.d(TAG, "Policy fetch failed (${e.message}); keeping compiled-in defaults")
        null
    }

    private companion object {
        const val TAG = "RemoteAppPolicy"
        const val DEFAULT_POLICY_URL = "https://policy-host.example/app-policy.json"
        const val FETCH_TIMEOUT_MS = 4_000L
        const val MAX_NOTICE_CHARS = 500
    }
}
