package com.seldaro.ai.server

import androidx.compose.runtime.internal.StabilityInferred
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.McpClientCredential
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.ToolScope
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
class LocalApiServer(
    private val mcpCredentials: McpClientCredentialStore,
    private val packRegistry: PackRegistry? = null,
    private val packActivation: PackActivation? = null,
) {

    private suspend fun ApplicationCall.resolveCredential(
        requestId: String,
    ): McpClientCredential? {
        // Migrate any legacy token first so an install that only has the old token is not reported
        // as unprovisioned.
        mcpCredentials.migrateLegacyToken()
        // An empty store answers 503 rather than 401, keeping "nothing provisioned yet" distinct
        // from "wrong token".
        if (mcpCredentials.list().isEmpty()) {
            respondError(
                HttpStatusCode.ServiceUnavailable,
                "Bearer token not yet provisioned",
                requestId,
            )
            return null
        }

        // A missing header becomes an empty string, and a header without the exact "Bearer "
        // prefix is passed to verify whole after trimming.
        val actual = request.headers[HttpHeaders.Authorization]
            ?.removePrefix("Bearer ")
            ?.trim()
            ?: ""
        // Verify against the LOCAL_API tool surface.
        val credential = mcpCredentials.verify(actual, ToolSurfaceId.LOCAL_API)
        if (credential != null) return credential

        // The challenge header goes on before respondError, because headers cannot be added once
        // the response is sent.
        response.headers.append(
            HttpHeaders.WWWAuthenticate,
            "Bearer realm=\"seldaro-ai\"",
        )
        respondError(
            HttpStatusCode.Unauthorized,
            "Invalid or missing bearer token",
            requestId,
        )
        return null
    }

    /**
     * Returns `true` when [scope] grants no write tools + no exec. A scope
     * without a tool allow-list (`allowedTools` null) is treated as
     * write-allowing.
     */
    private fun isReadOnlyScope(scope: com.seldaro.ai.agent.ToolScope): Boolean {
        // Exec always makes the scope writable, whatever the allow-list says.
        if (scope.allowExec) return false
        val allow = scope.allowedTools ?: return false
        // An empty allow-list names no write tool, so it counts as read-only.
        val denied = allow.none { it in com.seldaro.ai.agent.ToolScope.WRITE_TOOL_PATH_ARGS.keys }
        return denied
    }

    /**
     * Probe a provider's availability with a hard 2.5s cap. Any exception
     * OR timeout yields null = "unknown".
     */
    private suspend fun probeAvailability(provider: AIProvider): Boolean? =
        withTimeoutOrNull(2_500) {
            runCatching { com.seldaro.ai.ai.ProviderAvailability.isAvailable(provider) }
                .getOrElse { null }
        }

    /**
     * Settings key under which a provider's API key is stored.
     */
    private fun providerCredentialKey(identifier: String): String = "${identifier}_api_key"

    private fun readSetting(store: Settings, key: String): String? {
        // getStringOrNull returns null when the stored value isn't a
        // String even if the key exists, so try a few types.
        if (!store.hasKey(key)) return null
        // String is tried first; a value stored as Int 3 comes back as "3".
        return store.getStringOrNull(key)
            ?: store.getIntOrNull(key)?.toString()
            ?: store.getLongOrNull(key)?.toString()
            ?: store.getBooleanOrNull(key)?.toString()
            ?: store.getDoubleOrNull(key)?.toString()
    }

    private suspend fun ApplicationCall.respondPackToggle(
        requestId: String,
        packId: String?,
        enabled: Boolean,
    ) {
        // Copied to locals so the null checks smart-cast the nullable properties.
        val activation = packActivation
        val registry = packRegistry
        if (activation == null || registry == null) {
            respondError(
                HttpStatusCode.ServiceUnavailable,
                "Domain packs not available",
                requestId,
            )
            return
        }
        if (packId.isNullOrBlank()) {
            respondError(HttpStatusCode.BadRequest, "Missing pack id", requestId)
            return
        }
        // Unknown ids answer 404 here, so setEnabled is only reached with a registered pack id.
        val exists = registry.get(packId) != null
        if (!exists) {
            respondError(HttpStatusCode.NotFound, "Unknown pack: $packId", requestId)
            return
        }
        activation.setEnabled(packId, enabled)
        respond(
            buildJsonObject {
                put("id", requestId)
                put("pack", packId)
                put("enabled", enabled)
            },
        )
    }

    companion object
}
