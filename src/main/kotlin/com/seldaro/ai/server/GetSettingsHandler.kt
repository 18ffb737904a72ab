/*
 * Serves reads of the settings store held by LocalApiServer. Each request is counted and must pass
 * the bearer check. With a key given, the reply holds that one key's value and whether it is
 * present; otherwise it lists every key with its value. Every reply carries the id from
 * newRequestId.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class GetSettingsHandler(private val server: LocalApiServer) {
    suspend operator fun invoke(context: RoutingContext) {
        val reqId = server.newRequestId()
        server.requestCount.incrementAndGet()
        val call = context.call
        if (!server.requireBearer(call, reqId)) return
        val store = server.settings ?: run {
            server.respondError(call, HttpStatusCode.ServiceUnavailable, "Config not available", reqId)
            return
        }
        // A blank or whitespace-only key counts as no key, so ?key= falls through to the full
        // listing.
        val singleKey = call.request.queryParameters["key"]?.trim()?.ifEmpty { null }
        if (singleKey != null) {
            call.respond(buildJsonObject {
                put("id", reqId)
                put("key", singleKey)
                put("value", server.readSetting(store, singleKey))
                put("present", store.hasKey(singleKey))
            })
            return
        }
        call.respond(buildJsonObject {
            put("id", reqId)
            putJsonArray("settings") {
                // Sorting the keys gives the listing the same order on every call, whatever order
                // the store returns them in.
                store.keys.sorted().forEach { separatorKey ->
                    addJsonObject {
                        put("key", separatorKey)
                        put("value", server.readSetting(store, separatorKey))
                    }
                }
            }
        })
    }
}
