/*
 * Reports whether any address a host resolves to is loopback, private, link-local, wildcard,
 * multicast, CGNAT or IPv6 unique-local, running the blocking lookup on the IO dispatcher; failed
 * or forbidden lookups return false.
 */
package com.seldaro.ai.web

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolvesToPrivateAddress(host: String): Boolean = withContext(Dispatchers.IO) {
    try {
        InetAddress.getAllByName(host).any { it.isPrivate() }
    } catch (_: UnknownHostException) {
        false
    } catch (_: SecurityException) {
        false
    }
}

/** RFC1918 / loopback / link-local / CGNAT detection without external deps. */
private fun InetAddress.isPrivate(): Boolean {
    if (isLoopbackAddress) return true
    if (isSiteLocalAddress) return true      // 10/8, 172.16/12, 192.168/16
    if (isLinkLocalAddress) return true      // 169.254/16
    if (isAnyLocalAddress) return true       // 0.0.0.0
    if (isMulticastAddress) return true      // 224/4
    val raw = address
    if (raw.size == 4) {
        // Masking makes bytes unsigned, so 192 reads as 192, not -64.
        val o0 = raw[0].toInt() and 0xff
        val o1 = raw[1].toInt() and 0xff
        if (o0 == 100 && o1 in 64..127) return true   // 100.64/10 CGNAT
    }
    // Masking with 0xfe ignores the low bit, so it matches both 0xfc and 0xfd.
    if (raw.size == 16 && (raw[0].toInt() and 0xfe) == 0xfc) return true   // fc00::/7 unique-local
    return false
}
