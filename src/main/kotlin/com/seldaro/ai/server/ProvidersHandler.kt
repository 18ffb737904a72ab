/*
 * Lists the registered AI providers as JSON for a bearer-authenticated caller, giving each one's
 * identifier, name, key requirement, availability and whether it is the current provider, with the
 * response tagged by a new request id.
 */
package com.seldaro.ai.server

import com.seldaro.ai.ai.AIProvider
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal suspend fun LocalApiServer.handleProviders(context: RoutingContext) {
    val id = newRequestId()
    // The counter is bumped before the bearer check, so rejected requests are counted too.
    requestCount.incrementAndGet()
    // When requireBearer returns false, this handler stops and sends nothing further itself.
    if (!context.call.requireBearer(id)) return

    // Null when no provider is current, so every entry then reports current as false.
    val currentId = providerRegistry.currentProvider.value?.identifier
    // Each provider is probed in turn, pairing it with its availability.
    val probed = providerRegistry.providers.map { provider ->
        provider to probeAvailability(provider)
    }
    val payload = buildJsonObject {
        put("id", id)
        putJsonArray("providers") {
            // Entries keep the registry's order, since probed was mapped from it in sequence.
            for ((provider, available) in probed) {
                addJsonObject {
                    put("id", provider.identifier)
                    put("name", provider.name)
                    put("current", provider.identifier == currentId)
                    put("needsKey", provider.requiresApiKey)
                    put("available", available)
                }
            }
        }
    }
    context.call.respond(payload)
}
