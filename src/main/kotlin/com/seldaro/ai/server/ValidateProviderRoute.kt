/*
 * Tests a provider's stored credential. It checks the bearer token and finds the provider by id.
 * It then loads the key from credential storage and runs the provider's own validation. Apart from
 * the auth, missing-id and unknown-provider errors, each outcome is sent as a normal response with
 * valid, transient and message fields.
 */
package com.seldaro.ai.server

import com.seldaro.ai.ai.ValidationResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tests the provider's stored credential via `validateApiKey`. Never returns the key.
 */
internal suspend fun LocalApiServer.validateProviderRoute(call: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val ctx = call
    if (!requireBearer(ctx.call, reqId)) return

    val id = ctx.call.parameters["id"]
    if (id.isNullOrBlank()) {
        respondError(ctx.call, HttpStatusCode.BadRequest, "Missing provider id", reqId); return
    }
    // Matching ignores case, so a request for "ABC" finds a provider whose identifier is "abc". If
    // more than one matches, the first in the registry wins.
    val provider = providerRegistry.providers.firstOrNull { it.identifier.equals(id, ignoreCase = true) }
    if (provider == null) {
        respondError(ctx.call, HttpStatusCode.NotFound, "Unknown provider: $id", reqId); return
    }

    // The storage key is built from the registry's identifier, not from the request's id, so the
    // casing a client uses does not change which credential is read.
    val credentialKey = providerCredentialKey(provider.identifier)
    // A missing credential becomes "", so one blank check covers both absent and empty keys.
    val key = credentialStorage.get(credentialKey).orEmpty()
    // Providers that do not need a key skip this check and are validated even with an empty key.
    if (provider.requiresApiKey && key.isBlank()) {
        ctx.call.respond(buildJsonObject {
            put("id", reqId)
            put("provider", provider.identifier)
            put("valid", false)
            // A missing key is reported as not transient, because retrying cannot succeed until a
            // key is stored.
            put("transient", false)
            put("message", "No API key stored under '$credentialKey'.")
        })
        return
    }
    val result: ValidationResult = try {
        provider.validateApiKey(key)
    } catch (e: Exception) {
        // Errors thrown during validation are reported as transient failures.
        ValidationResult.Failure(e.message ?: "validation failed", true)
    }
    // On success this is null, so "transient" falls back to false and "message" is written as JSON
    // null.
    val failure = result as? ValidationResult.Failure
    ctx.call.respond(buildJsonObject {
        put("id", reqId)
        put("provider", provider.identifier)
        put("valid", result is ValidationResult.Success)
        put("transient", failure?.isTransient ?: false)
        put("message", failure?.reason)
    })
}
