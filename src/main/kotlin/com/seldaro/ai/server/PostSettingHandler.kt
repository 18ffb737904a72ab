/*
 * Writes one setting taken from a JSON body into the store held by LocalApiServer, after the same
 * counting, bearer and store checks as the read handler. The key is checked against the host-only
 * set before the value is read. The reply echoes the raw text sent, next to the value read just
 * before the write.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PostSettingHandler(private val server: LocalApiServer) {
    suspend operator fun invoke(context: RoutingContext) {
        val reqId = server.newRequestId()
        server.requestCount.incrementAndGet()
        val call = context.call
        if (!server.requireBearer(call, reqId)) return
        val store = server.settings ?: run {
            server.respondError(call, HttpStatusCode.ServiceUnavailable, "Config not available", reqId)
            return
        }
        val body = server.receiveJsonObject(call, reqId) ?: return
        val key = body.stringOrNull("key")?.trim()
        if (key.isNullOrEmpty()) {
            server.respondError(call, HttpStatusCode.BadRequest, "Missing 'key' field", reqId)
            return
        }
        // The key is lowercased before the lookup, so "Theme" is checked as "theme".
        if (key.lowercase() in LocalApiServer.HOST_ONLY_SETTING_KEYS) {
            server.respondHostOnlySetting(call, reqId, key)
            return
        }
        val value = body.stringOrNull("value") ?: run {
            server.respondError(call, HttpStatusCode.BadRequest, "Missing 'value' field", reqId)
            return
        }
        // This is read before the store is changed so the reply can report the old value.
        val previous = server.readSetting(store, key)
        // Stored as a boolean or int when the text parses as one, otherwise as a string
        when {
            value.equals("true", true) -> store.putBoolean(key, true)
            value.equals("false", true) -> store.putBoolean(key, false)
            // "42" is stored as the int 42, while "4.2" or a number beyond Int range fails
            // toIntOrNull and goes to putString.
            value.toIntOrNull() != null -> store.putInt(key, value.toInt())
            else -> store.putString(key, value)
        }
        call.respond(buildJsonObject {
            put("id", reqId)
            put("key", key)
            put("value", value)
            put("previous", previous)
        })
    }
}
