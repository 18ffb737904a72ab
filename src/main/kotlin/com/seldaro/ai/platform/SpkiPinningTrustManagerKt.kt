@file:JvmName("SpkiPinningTrustManagerKt")

package com.seldaro.ai.platform

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * Resolve the platform's default [X509ExtendedTrustManager] from a fresh
 * [TrustManagerFactory].
 */
internal fun loadPlatformDefaultTrustManager(): X509ExtendedTrustManager {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the platform's default trust store.
    tmf.init(null as KeyStore?)
    val managers = tmf.trustManagers
    // Prefer an X509ExtendedTrustManager; otherwise fall back to a plain
    // X509TrustManager.
    return (managers.firstOrNull { it is X509ExtendedTrustManager }
        ?.let { it as X509ExtendedTrustManager })
        ?: (managers.firstOrNull { it is X509TrustManager }?.let { tm ->
            // Wrap the plain X509TrustManager into the Extended API so we can
            // plug it into our wrapper unchanged.
            PlainTrustManagerAdapter(tm as X509TrustManager)
        } ?: error(
            "No X509TrustManager available from the platform TrustManagerFactory.",
        ))
}

/**
 * Build an [SSLContext] whose trust manager enforces the production SPKI pins
 * on top of the platform trust check.
 */
internal fun buildPinningSslContext(): SSLContext {
    // If two entries share a host, associate keeps the last one's pins.
    val pinsByHost = productionCertPins().associate { it.host to it.sha256Pins }
    val pinningTm = SpkiPinningTrustManager(
        delegate = loadPlatformDefaultTrustManager(),
        pinsByHost = pinsByHost,
    )
    // A null key manager means no client certificate is offered.
    return SSLContext.getInstance("TLS").apply {
        // Only this one trust manager is supplied, so every server check goes through the pinning
        // wrapper.
        init(/* km = */ null, /* tm = */ arrayOf<TrustManager>(pinningTm), /* sr = */ SecureRandom())
    }
}
