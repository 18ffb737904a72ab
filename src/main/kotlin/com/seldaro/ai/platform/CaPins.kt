/*
 * Holds base64 SHA-256 public-key pins as named string constants grouped under comment headers by
 * issuer; nothing here gathers them into a list or set, so a pin only takes part in pinning where
 * other code names it, and because each is a const val its value is inlined into that code at
 * compile time, so changing one means recompiling every user.
 */
package com.seldaro.ai.platform

/**
 * Centralized CA public-key (SPKI) pins for certificate pinning.
 *
 * ### Pin format
 *
 * All pins are base64-encoded SHA-256 SPKI pins, matching OkHttp's
 * `sha256/<base64>` convention with the `sha256/` prefix stripped.
 */
object CaPins {

    // ────────────────────────────────────────────────────────────────
    // Amazon
    // ────────────────────────────────────────────────────────────────

    /** Amazon Root CA 1. */
    const val AMAZON_ROOT_CA_1 = "++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="

    /** Amazon RSA 2048 M01 intermediate. */
    const val AMAZON_RSA_2048_M01 = "DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw="

    // ────────────────────────────────────────────────────────────────
    // Let's Encrypt / ISRG
    // ────────────────────────────────────────────────────────────────

    /** ISRG Root X1. */
    const val ISRG_ROOT_X1 = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="

    /** ISRG Root X2. */
    const val ISRG_ROOT_X2 = "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="

    /**
     * Like every pin in this object, this value is 44 base64 characters ending in a single padding
     * sign, which is exactly 32 bytes, the length of a SHA-256 digest; a string of any other
     * length cannot be a pin in this format.
     */
    const val ISRG_ROOT_YE = "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="

    const val ISRG_ROOT_YR = "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88="

    const val LE_YE1 = "brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4="

    // ────────────────────────────────────────────────────────────────
    // Google Trust Services roots
    // ────────────────────────────────────────────────────────────────

    const val GTS_ROOT_R1 = "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc="

    const val GTS_ROOT_R2 = "Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78="

    const val GTS_ROOT_R3 = "QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g="

    /**
     * Pins are distinct strings, so a connection matches this one only if its certificate chain
     * carries this exact key, not merely a certificate from the same issuer group.
     */
    const val GTS_ROOT_R4 = "mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c="

    // ────────────────────────────────────────────────────────────────
    // GlobalSign
    // ────────────────────────────────────────────────────────────────

    const val GLOBALSIGN_ECC_ROOT_R4 = "CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk="

    // ────────────────────────────────────────────────────────────────
    // Google Trust Services intermediates
    // ────────────────────────────────────────────────────────────────

    const val GTS_WE1 = "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4="

    /**
     * These values use the standard base64 alphabet, with '+' and '/' as here, so they only match
     * pins computed with the standard alphabet; a URL-safe encoding of the same hash would differ.
     */
    const val GTS_WE2 = "vh78KSg1Ry4NaqGDV10w/cTb9VH3BQUZoCWNa93W/EY="

    const val GTS_WR1 = "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4="

    const val GTS_WR2 = "YPtHaftLw6/0vnc2BnNKGF54xiCA28WFcccjkA4ypCM="

    // ────────────────────────────────────────────────────────────────
    // SSL.com
    // ────────────────────────────────────────────────────────────────

    const val SSLCOM_TLS_ECC_ROOT_2022 = "G/ANXI8TwJTdF+AFBM8IiIUPEv0Gf6H5LA/b9guG4yE="

    const val SSLCOM_TLS_RSA_ROOT_2022 = "K89VOmb1cJAN3TK6bf4ezAbJGC1mLcG2Dh97dnwr3VQ="

    const val SSLCOM_TLS_TRANSIT_ECC_R2 = "OXyj9ngbqO9cjLeO/+t9Ggl2EP4JTnVWHq4LEwhFM9w="

    const val SSLCOM_TLS_TRANSIT_RSA_R2 = "vn0e1DEpYDnOWeNSH0IkuvrS8iIAE7x5aB7EolDUxS0="

    // ────────────────────────────────────────────────────────────────
    // Sectigo / USERTrust
    // ────────────────────────────────────────────────────────────────

    const val SECTIGO_PUBLIC_SERVER_ROOT_E46 = "sLVjNUaFYfW7n6EtgBeEpjOlcnBdNPMrZDRF36iwBdE="

    /**
     * Because the sha256/ prefix is stripped, code that passes these to OkHttp's pinning has to
     * prepend "sha256/" to each value, otherwise the pin string is not in the form OkHttp expects.
     */
    const val SECTIGO_PUBLIC_SERVER_ROOT_R46 = "Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q="

    const val USERTRUST_ECC_ROOT = "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs="

    const val USERTRUST_RSA_ROOT = "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="

    // ────────────────────────────────────────────────────────────────
    // Amazon / Starfield
    // ────────────────────────────────────────────────────────────────

    const val STARFIELD_SERVICES_ROOT_G2 = "KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="

    /**
     * The section headers are only comments: these Amazon roots sit apart from AMAZON_ROOT_CA_1
     * above, but lookup is by name, so moving a constant between sections changes nothing.
     */
    const val AMAZON_ROOT_CA_2 = "f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE="

    const val AMAZON_ROOT_CA_3 = "NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k="

    const val AMAZON_ROOT_CA_4 = "9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U="
}
