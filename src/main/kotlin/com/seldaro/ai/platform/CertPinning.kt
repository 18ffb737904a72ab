/*
 * Holds the per-host pin table: each host lists its own pins and then one shared root group. The
 * desktop code hands this table out through productionCertPins. normalizePinsByHost reshapes a
 * host-to-pins map into lowercase hosts with cleaned pin sets. warnIfPinsAreUnset logs entries
 * that still carry the placeholder prefix, using the same isPinPlaceholder test that
 * pinningEnabled relies on.
 */
package com.seldaro.ai.platform

val LETS_ENCRYPT_ROOTS = listOf(
    "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
    "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
    "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
    "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
)

val GOOGLE_TRUST_SERVICES_ROOTS = listOf(
    "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
    "Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78=",
    "QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g=",
    "mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
    "CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk=",
)

val SSLCOM_ROOTS = listOf(
    "G/ANXI8TwJTdF+AFBM8IiIUPEv0Gf6H5LA/b9guG4yE=",
    "K89VOmb1cJAN3TK6bf4ezAbJGC1mLcG2Dh97dnwr3VQ=",
    "OXyj9ngbqO9cjLeO/+t9Ggl2EP4JTnVWHq4LEwhFM9w=",
    "vn0e1DEpYDnOWeNSH0IkuvrS8iIAE7x5aB7EolDUxS0=",
)

val SECTIGO_ROOTS = listOf(
    "sLVjNUaFYfW7n6EtgBeEpjOlcnBdNPMrZDRF36iwBdE=",
    "Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q=",
    "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs=",
    "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=",
)

/**
 * Not part of CLOUDFLARE_EDGE_ROOTS; only the api.deepseek.com entry below uses this group.
 */
val AMAZON_TRUST_SERVICES_ROOTS = listOf(
    "++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
    "f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
    "NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
    "9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
    "KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=",
)

/**
 * Root CAs accepted for hosts served through Cloudflare's edge.
 */
val CLOUDFLARE_EDGE_ROOTS =
    LETS_ENCRYPT_ROOTS +
        GOOGLE_TRUST_SERVICES_ROOTS +
        SSLCOM_ROOTS +
        SECTIGO_ROOTS

private fun seldaroApiHost(): String {
    val raw = "https://api.service.example"
    val noScheme = raw.substringAfter("://", raw)
    return noScheme.substringBefore('/').substringBefore(':')
}

/**
 * Each entry puts its host-specific pins before a root group; the Cloudflare edge group adds 4 + 5
 * + 4 + 4 = 17 pins, so the first entry carries 18.
 */
internal val pinnedHosts = listOf(
    HostPins(
        host = seldaroApiHost(),
        sha256Pins = listOf(
            "brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=",
        ) + CLOUDFLARE_EDGE_ROOTS,
    ),
    HostPins(
        host = "api.anthropic.com",
        sha256Pins = listOf(
            "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
            "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4=",
        ) + CLOUDFLARE_EDGE_ROOTS,
    ),
    HostPins(
        host = "api.openai.com",
        sha256Pins = listOf(
            "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
            "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4=",
        ) + CLOUDFLARE_EDGE_ROOTS,
    ),
    HostPins(
        host = "generativelanguage.googleapis.com",
        sha256Pins = listOf(
            "vh78KSg1Ry4NaqGDV10w/cTb9VH3BQUZoCWNa93W/EY=",
            "YPtHaftLw6/0vnc2BnNKGF54xiCA28WFcccjkA4ypCM=",
        ) + GOOGLE_TRUST_SERVICES_ROOTS,
    ),
    HostPins(
        host = "api.deepseek.com",
        sha256Pins = listOf(
            "DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw=",
        ) + AMAZON_TRUST_SERVICES_ROOTS,
    ),
    HostPins(
        host = "api.groq.com",
        sha256Pins = listOf(
            "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
            "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4=",
        ) + CLOUDFLARE_EDGE_ROOTS,
    ),
    HostPins(
        host = "api.mistral.ai",
        sha256Pins = listOf(
            "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4=",
            "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4=",
        ) + CLOUDFLARE_EDGE_ROOTS,
    ),
)

internal fun String.isPinPlaceholder(): Boolean = startsWith("PIN_PLACEHOLDER_")

/**
 * Example: {"API.x": ["sha256/AAA", "PIN_PLACEHOLDER_1"], "api.x": ["AAA", "BBB"]} becomes
 * {"api.x": {"AAA", "BBB"}}: the placeholder is dropped, the prefix is removed, both keys
 * lowercase into one entry, and the set absorbs the repeated AAA. Host and pin insertion order is
 * kept.
 */
internal fun normalizePinsByHost(pinsByHost: Map<String, List<String>>): Map<String, Set<String>> {
    val out = LinkedHashMap<String, MutableSet<String>>()
    for ((host, pins) in pinsByHost) {
        val active = pins
            .filterNot { it.isPinPlaceholder() }
            .map { it.removePrefix("sha256/") }
        // A host whose pins are all placeholders gets no entry at all, not an empty set.
        if (active.isNotEmpty()) {
            // Hosts differing only in case share one merged pin set.
            out.getOrPut(host.lowercase()) { LinkedHashSet() }.addAll(active)
        }
    }
    return out
}

fun warnIfPinsAreUnset() {
    // One pair per placeholder pin, so a host with two placeholders is counted and named twice.
    val placeholders = productionCertPins()
        .flatMap { host -> host.sha256Pins.map { pin -> host.host to pin } }
        .filter { (_, pin) -> pin.isPinPlaceholder() }

    // No pin in pinnedHosts starts with the placeholder prefix, so with the table as listed this
    // returns here.
    if (placeholders.isEmpty()) return

    Logger.w(
        "CertPinning",
        "TLS pins are still PIN_PLACEHOLDER for " +
            "${placeholders.size} entries (${placeholders.joinToString { it.first }}). " +
            "Pin enforcement is disabled until real fingerprints land. " +
            "See CertPinning.kt — replace before release.",
    )
}
