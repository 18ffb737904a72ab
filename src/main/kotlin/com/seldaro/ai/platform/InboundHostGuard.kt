package com.seldaro.ai.platform

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.response.respondText

// Hosts a legitimate local client uses to reach our loopback servers. Anything else (most
// importantly an attacker-controlled DNS name that rebinds to 127.0.0.1) is refused. Lowercase;
// matching is case-insensitive and ignores the port.
private val ALLOWED_INBOUND_HOSTS = setOf("localhost", "127.0.0.1", "::1", "[::1]")

/**
 * True iff the `Host` of an inbound HTTP request is a local loopback name. DNS REBINDING (a browser
 * resolves an attacker's domain to 127.0.0.1, then pokes our local servers) is made moot by refusing any
 * Host that isn't an explicit loopback label. Pure (no Ktor) → unit-testable; the interceptor below
 * applies it to every call.
 */
fun isAllowedInboundHost(hostHeader: String?): Boolean {
    // An absent or blank Host is refused, never treated as local.
    if (hostHeader == null || hostHeader.isBlank()) return false
    // Bracketed input without ']' is kept whole and will not match. Unbracketed input with no ':'
    // is returned whole by substringBeforeLast, so "localhost" passes.
    val hostOnly = if (hostHeader.startsWith("[")) {
        // Bracketed IPv6, optionally with port: "[::1]" or "[::1]:8081".
        hostHeader.indexOf(']').takeIf { it != -1 }?.let { hostHeader.substring(0, it + 1) } ?: hostHeader
    } else {
        // IPv4 / hostname; strip a trailing ":port" (IPv4/hostnames never contain ':' otherwise).
        hostHeader.substringBeforeLast(':')
    }
    return hostOnly.lowercase() in ALLOWED_INBOUND_HOSTS
}

/** Rejects (421) requests whose Host isn't a loopback name. Install on every local inbound server. */
fun io.ktor.server.application.Application.installInboundHostGuard(serverTag: String) {
    // The Setup phase runs before routing, so a refused call never reaches a route handler.
    intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        val host = call.request.headers["Host"]
        if (!isAllowedInboundHost(host)) {
            System.err.println("[$serverTag] rejected request with disallowed Host '${host ?: "<absent>"}' (DNS-rebinding guard)")
            call.respondText("Misdirected Request: Host must be localhost or a loopback address", status = HttpStatusCode(421, "Misdirected Request"))
            // finish() stops the pipeline after the 421 so no later phase responds again.
            finish()
        }
    }
}
