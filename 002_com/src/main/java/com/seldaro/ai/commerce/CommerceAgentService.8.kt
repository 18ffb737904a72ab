package com.seldaro.ai.commerce

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.flow.MutableStateFlow

class CommerceAgentService(
    private val httpClient: HttpClient,
    private val baseUrl: String
) {
    private val _state = MutableStateFlow(CommerceAgentState())

    /**
     * Enable or disable an existing trigger by id. The trigger list is
     * refreshed after a successful change.
     */
    suspend fun setTriggerEnabled(triggerId: String, enabled: Boolean): Result<Unit> {
        val verb = if (enabled) "enable" else "disable"
        // The id is path-encoded so that a '/' or '?' in it stays inside one path segment.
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
        // Refreshes run only after success; a failure is returned unchanged and the cached
        // approvals and activity stay as they were.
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
        val policy = _state.value.policy ?: return null
        // take keeps list order and returns the whole list when count exceeds its size; a negative
        // count throws.
        val recent = _state.value.activity.take(count)
        return replayPolicy(policy, recent)
    }

    companion object {
        /** Converts a major-unit amount to minor units; non-positive amounts give 0. */
        fun majorToMinor(major: Double): Long {
            // NaN also yields 0, since toLong maps NaN to 0 and huge values clamp to
            // Long.MAX_VALUE; 1.5 gives 150.
            if (major <= 0.0) return 0L
            // Rounds half to even.
            return kotlin.math.round(major * 100.0).toLong()
        }
    }
}
