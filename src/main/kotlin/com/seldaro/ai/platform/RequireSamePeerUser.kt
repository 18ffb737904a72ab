package com.seldaro.ai.platform

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Guard for the agent's authenticated endpoints. Call it first thing inside
 * each handler:
 *
 *     if (!call.requireSamePeerUser(peerGuard)) return@post
 *
 * It either lets the request through (returns true) or answers it with a
 * structured 403 and returns false — the caller must then `return@` out of
 * the handler.
 */
suspend fun ApplicationCall.requireSamePeerUser(guard: LoopbackPeerGuard): Boolean {
    val endpoint = request.local
    // Taken from the accepted socket's own endpoints, not forwarding headers, so a client cannot
    // change which peer is checked.
    val peer = PeerConnection(
        localPort = endpoint.localPort,
        remotePort = endpoint.remotePort,
        localAddress = endpoint.localAddress,
        remoteAddress = endpoint.remoteAddress,
    )
    // Method plus path without the query string, e.g. "POST /v1/run".
    val childRequest = "${request.httpMethod.value} ${request.path()}"
    return when (val decision = guard.check(peer, childRequest)) {
        is PeerDecision.Allowed -> true
        is PeerDecision.Refused -> {
            respondText(
                buildJsonObject {
                    // Fields nest under "error", e.g. {"error":{"code":…,"retryable":false}}.
                    putJsonObject("error") {
                        put("code", decision.code)
                        put("message", decision.message)
                        put("hint", decision.hint)
                        put("retryable", decision.retryable)
                    }
                }.toString(),
                ContentType.Application.Json,
                HttpStatusCode.Forbidden,
            )
            // The 403 has already been sent, so the handler must not respond again.
            false
        }
    }
}
