/*
 * Wires the shared pin table into the desktop Ktor client: installCertPinning does nothing when
 * every pin is a placeholder, otherwise it builds an SSLContext and applies it only to a Java
 * engine config.
 */
package com.seldaro.ai.platform

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.JavaHttpConfig

internal fun productionCertPins(): List<HostPins> = pinnedHosts

internal fun pinningEnabled(): Boolean =
    productionCertPins().any { host -> host.sha256Pins.any { !it.isPinPlaceholder() } }

internal fun HttpClientConfig<*>.installCertPinning() {
    if (!pinningEnabled()) {
        return
    }
    val sslContext = buildPinningSslContext()
    engine {
        if (this is JavaHttpConfig) {
            config {
                sslContext(sslContext)
            }
        }
    }
}
