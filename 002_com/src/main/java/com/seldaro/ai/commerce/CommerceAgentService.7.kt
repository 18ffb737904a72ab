package com.seldaro.ai.commerce

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.Json

// Client for the commerce agent API. Reverting an action and saving the trigger list
// are each sent through the shared mutation helper and followed by a refresh.
class CommerceAgentService(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
) {
    suspend fun revert(actionId: String): Result<Unit> {
        // Path-encoding keeps a slash in the id inside one path segment.
        mutate(actionId) { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/actions/${actionId.encodeURLPathPart()}/revert") {
                auth(token)
            }
        }.getOrElse { return Result.failure(it) }
        // Only reached on success; a failed mutation returns before refreshing.
        refreshActivity()
        return Result.success(Unit)
    }

    suspend fun saveTriggers(triggers: List<AgentTrigger>): Result<Unit> {
        mutate { token ->
            httpClient.put("$baseUrl/api/ai/v1/commerce/triggers") {
                contentType(ContentType.Application.Json)
                auth(token)
                setBody(json.encodeToString(TriggersBody.serializer(), TriggersBody(triggers)))
            }
        }.getOrElse { return Result.failure(it) }
        refreshTriggers()
        return Result.success(Unit)
    }

    companion object {
        /**
         * Rounds instead of truncating: 19.99 * 100 is 1998.999..., giving 1999 where toLong alone
         * gives 1998. Non-positive amounts become 0.
         */
        fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else kotlin.math.round(major * 100).toLong()
    }
}
