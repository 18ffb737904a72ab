package com.seldaro.ai.commerce

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class CommerceAgentService(
    internal val httpClient: HttpClient,
    internal val baseUrl: String,
) {
    /**
     * With encodeDefaults off, policy fields left at their defaults are omitted from the request
     * body.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val _state = MutableStateFlow(CommerceAgentState())


    suspend fun provisionAgent(): Result<ProvisionResult> {
        val r = mutate { token ->
            httpClient.post("$baseUrl/api/ai/v1/commerce/provision") {
                contentType(ContentType.Application.Json)
                auth(token)
            }
        }
        return r.map { body ->
            val envelope = json.decodeFromString(ProvisionEnvelope.serializer(), body)
            val result = envelope.payload
                ?: return Result.failure(CommerceAgentException.Transport("Server returned no provision payload"))
            // The refreshes run only after the payload is confirmed present.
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
        val r = mutate { token ->
            httpClient.put("$baseUrl/api/ai/v1/commerce/policy") {
                contentType(ContentType.Application.Json)
                auth(token)
                setBody(json.encodeToString(CommerceAgentPolicy.serializer(), policy))
            }
        }
        if (r.isSuccess) {
            val body = r.getOrNull()
            val envelope = body?.let { json.decodeFromString(PolicyEnvelope.serializer(), it) }
            // State changes only when the response carries a policy payload; a success without one
            // leaves state as it was.
            envelope?.payload?.let { saved ->
                _state.value = _state.value.copy(access = CommerceAccess.Granted, policy = saved)
            }
        }
        return r.toPolicyResult()
    }

    companion object {
        fun getSUMMARY_WINDOWS(): List<String> = SUMMARY_WINDOWS
        fun getGATEABLE_ACTIONS(): List<String> = GATEABLE_ACTIONS

        /** Convert a major-unit amount to minor units, e.g. 12.5 → 1250. Non-positive amounts give 0. */
        fun majorToMinor(major: Double): Long = if (major <= 0.0) 0L else Math.rint(major * 100.0).toLong()
    }
}
