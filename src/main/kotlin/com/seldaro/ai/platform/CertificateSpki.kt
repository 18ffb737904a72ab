/*
 * Extracts the full DER encoding of a certificate's SubjectPublicKeyInfo by walking the
 * TBSCertificate fields in order. readDerElement decodes one tag-length header inside given bounds
 * and returns its offsets as a DerElement. Any unexpected tag, truncation or unsupported encoding
 * yields null rather than an exception.
 */
package com.seldaro.ai.platform

private const val DER_INTEGER = 0x02
private const val DER_SEQUENCE = 0x30
private const val DER_EXPLICIT_VERSION = 0xA0

internal fun subjectPublicKeyInfoDer(certificateDer: ByteArray): ByteArray? {
    val certificate = readDerElement(certificateDer, 0, certificateDer.size) ?: return null
    if (certificate.tag != DER_SEQUENCE || certificate.end != certificateDer.size) return null

    val tbs = readDerElement(certificateDer, certificate.contentStart, certificate.end) ?: return null
    if (tbs.tag != DER_SEQUENCE) return null

    var field = readDerElement(certificateDer, tbs.contentStart, tbs.end) ?: return null
    // The explicit version field is optional, so it is skipped only when present.
    if (field.tag == DER_EXPLICIT_VERSION) {
        field = readDerElement(certificateDer, field.end, tbs.end) ?: return null
    }

    // Fields preceding the SubjectPublicKeyInfo: serial number, signature, issuer, validity, subject.
    val expectedBeforeSpki = intArrayOf(DER_INTEGER, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE, DER_SEQUENCE)
    for (expectedTag in expectedBeforeSpki) {
        if (field.tag != expectedTag) {
            return null
        }
        // Each step reads from the previous field's end; after the five checks, field holds the
        // sixth element, or the function returns null if the TBS data ends early.
        field = readDerElement(certificateDer, field.end, tbs.end) ?: return null
    }

    if (field.tag != DER_SEQUENCE) return null
    // The copy starts at the tag byte, so the header and length octets are included.
    return certificateDer.copyOfRange(field.start, field.end)
}

private fun readDerElement(der: ByteArray, offset: Int, limit: Int): DerElement? {
    if (offset < 0 || limit > der.size || offset + 2 > limit) return null
    val tag = der[offset].toInt() and 0xFF
    if (tag and 0x1F == 0x1F) return null // multi-byte tag numbers not supported in pinning path
    var pos = offset + 1
    val first = der[pos++].toInt() and 0xFF
    // Example: bytes 30 82 01 0A give tag 0x30, two length octets and length 0x010A = 266, so
    // contentStart is offset + 4 and end is offset + 270.
    val length = if (first < 0x80) {
        first.toLong()
    } else {
        if (first == 0x80) return null
        val octets = first and 0x7F
        if (octets > 4 || pos + octets > limit) return null
        var value = 0L
        repeat(octets) {
            value = (value shl 8) or (der[pos++].toLong() and 0xFF)
        }
        value
    }
    // Length is a Long so four length octets cannot overflow; once end ≤ limit, toInt keeps its
    // value.
    val end = pos + length
    if (end > limit) return null
    return DerElement(tag = tag, start = offset, contentStart = pos, end = end.toInt())
}
