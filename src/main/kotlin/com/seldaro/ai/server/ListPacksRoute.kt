/*
 * Answers a pack listing request: it counts the request, checks the bearer token, and replies 503
 * when either the pack registry or the settings store is absent. Otherwise it responds with a JSON
 * object holding the request id and one entry per registered pack, combining the pack's metadata
 * with its enabled flag from the settings store and a credential status from credential storage.
 */
package com.seldaro.ai.server

import com.russhwolf.settings.Settings
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.packEnabled
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Returns all installed domain packs with enabled/credential status.
 */
internal suspend fun LocalApiServer.listPacksRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val call = context.call
    if (!requireBearer(call, reqId)) return

    // Copying the properties into locals lets the null check below smart-cast them for the rest of
    // the body.
    val registry: PackRegistry? = packRegistry
    val store: Settings?        = settings
    if (registry == null || store == null) {
        respondError(call, HttpStatusCode.ServiceUnavailable, "Domain packs not available", reqId)
        return
    }
    call.respond(
        buildJsonObject {
            put("id", reqId)
            putJsonArray("packs") {
                registry.list().forEach { pack ->
                    addJsonObject {
                        put("id", pack.id)
                        put("displayName", pack.displayName)
                        put("version", pack.version)
                        put("domain", pack.domain)
                        put("enabled", packEnabled(store, pack.id))
                        put("credential",
                            when {
                                // A blank credential key means no credential is needed. Otherwise,
                                // a stored non-blank value gives "present", and a null or blank
                                // value gives "missing".
                                pack.credentialKey.isBlank() -> "not-required"
                                !credentialStorage.get(pack.credentialKey).isNullOrBlank() -> "present"
                                else -> "missing"
                            }
                        )
                    }
                }
            }
        }
    )
}
