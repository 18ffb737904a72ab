/*
 * Updates one setting from a JSON body. After bearer auth, store availability and body parsing
 * succeed, it validates the key and value, refuses host-only keys, captures the old value, then
 * stores the new one with a type guessed from its text. Each failure replies once and returns, so
 * later steps can assume the earlier checks passed.
 */
package com.seldaro.ai.server

import com.russhwolf.settings.Settings
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * POST handler that writes a single key/value pair to the [Settings]
 * store. Host-only keys are refused via
 * [LocalApiServer.respondHostOnlySetting].
 *
 * The previous value is read via [LocalApiServer.readSetting]; the
 * response echoes the new value and the previous value.
 */
internal suspend fun RoutingContext.handleSettingsPost(server: LocalApiServer) {
    val reqId = server.newRequestId()
    server.requestCount.incrementAndGet()
    if (!server.requireBearer(call, reqId)) return

    val store = server.settings
    if (store == null) {
        server.respondError(call, HttpStatusCode.ServiceUnavailable, "Config not available", reqId)
        return
    }
    val body = server.receiveJsonObject(call, reqId) ?: return
    // Trimming means a whitespace-only key counts as missing and gets a 400.
    val key = body.stringOrNull("key")?.trim()
    if (key.isNullOrEmpty()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing 'key' field", reqId)
        return
    }
    // Host-only keys are refused server-side.
    if (key.lowercase() in LocalApiServer.HOST_ONLY_SETTING_KEYS) {
        server.respondHostOnlySetting(call, reqId, key)
        return
    }
    val value = body.stringOrNull("value")
    if (value == null) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing 'value' field", reqId)
        return
    }
    // Read before the write so it reflects the old value.
    val previous = server.readSetting(store, key)
    // Infer type from the literal: bool, int, string.
    when {
        value.equals("true", ignoreCase = true) -> store.putBoolean(key, true)
        value.equals("false", ignoreCase = true) -> store.putBoolean(key, false)
        // toIntOrNull guards the toInt call: "42" is stored as Int 42, while "1.5" or a number
        // beyond Int range falls through to a string.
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
