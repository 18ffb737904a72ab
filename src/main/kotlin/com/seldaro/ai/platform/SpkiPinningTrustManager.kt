package com.seldaro.ai.platform

import java.net.Socket
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager
import javax.security.auth.x500.X500Principal

/**
 * [X509ExtendedTrustManager] wrapper that runs the standard PKI trust check first
 * (delegating to [delegate]) and, on top of that, asserts that the
 * SubjectPublicKeyInfo SHA-256 of a certificate on the server's path matches one
 * of the pins configured for the host.
 *
 * Hosts without active pins are passed through after the delegate's check.
 *
 * **Path validation is load-bearing.** The served chain is attacker-controlled,
 * so a naive flat scan over it lets an attacker who has any CA in the device
 * trust store (a fraudulent / coerced certificate the user or an MDM installed,
 * a compromised pool CA, or a local proxy CA) present *their own* leaf — with a
 * key they control whose SPKI hash is not pinned — followed by a genuine root
 * which hashes to a *pinned* value, and have that pass the check. So instead of
 * scanning the served chain we walk a path out of it (see [validatedPath]):
 * every certificate on it is signature-linked to the leaf, so a reordered /
 * padded chain cannot contribute a pinned certificate that never signed the path.
 *
 * To produce a pin from a PEM cert with an RSA key:
 *   openssl x509 -in cert.pem -pubkey -noout \
 *     | openssl rsa -pubin -outform DER \
 *     | openssl dgst -sha256 -binary \
 *     | openssl enc -base64
 */
class SpkiPinningTrustManager(
    private val delegate: X509ExtendedTrustManager,
    pinsByHost: Map<String, List<String>>,
) : X509ExtendedTrustManager() {

    /** Already-normalized: host → set of base64-SPKI-SHA256 pins. */
    private val activePinsByHost: Map<String, Set<String>> =
        normalizePinsByHost(pinsByHost)

    /**
     * Platform trust anchors indexed by subject, used to anchor the validated
     * path. Built lazily, on the first path validation.
     */
    private val trustAnchorsBySubject: Map<X500Principal, List<X509Certificate>> by lazy {
        // Several anchors can share one subject, for example a re-keyed root, so each subject maps
        // to a list and validatedPath tries each by signature.
        delegate.acceptedIssuers.groupBy { it.subjectX500Principal }
    }

    /**
     * Runs after activePinsByHost is assigned, because initializers execute in declaration order,
     * so the logged count reflects the normalized map.
     */
    init {
        // Report hosts whose pin lists still carry a `PIN_PLACEHOLDER` slot
        // (see [isPinPlaceholder]) as skipped.
        val pinnedHostsWithPlaceholders = pinsByHost
            .filter { (_, pins) -> pins.any { it.isPinPlaceholder() } }
            .keys
        // Logs a warning only when at least one host is affected; the info line below is always
        // emitted.
        if (pinnedHostsWithPlaceholders.isNotEmpty()) {
            Logger.w(
                "CertPinning",
                "Skipping ${pinnedHostsWithPlaceholders.size} host(s) with " +
                    "PIN_PLACEHOLDER pins: ${pinnedHostsWithPlaceholders.joinToString(", ")}",
            )
        }
        Logger.i(
            "CertPinning",
            "SpkiPinningTrustManager enforcing pins for " +
                "${activePinsByHost.size} host(s).",
        )
    }

    /* ── Client-auth methods: pure pass-through to the delegate. ────────── */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        socket: Socket?
    ) {
        delegate.checkClientTrusted(chain, authType, socket)
    }

    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        engine: SSLEngine?
    ) {
        delegate.checkClientTrusted(chain, authType, engine)
    }

    /* ── Server-auth methods: standard PKI first, then enforce pins where a
     *    host is known (the overload without socket/engine only delegates). ── */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkServerTrusted(chain, authType)
    }

    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        socket: Socket?
    ) {
        // The delegate runs first, and any CertificateException it throws aborts before pin work,
        // so pins are only checked on chains the platform already accepts.
        delegate.checkServerTrusted(chain, authType, socket)
        // A null socket gives a null host, which enforcePins treats as "no pin check".
        enforcePins(
            chain,
            host = (socket as? SSLSocket)?.handshakeSession?.peerHost
                ?: socket?.inetAddress?.hostName,
        )
    }

    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        engine: SSLEngine?
    ) {
        delegate.checkServerTrusted(chain, authType, engine)
        // peerHost is null when the engine was created without peer information, and pins are then
        // skipped.
        enforcePins(chain, host = engine?.peerHost)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        delegate.acceptedIssuers

    /* ── Pin enforcement. ───────────────────────────────────────────────── */

    internal fun enforcePins(chain: Array<X509Certificate>, host: String?) {
        // A null or blank host always returns here, so no pin is ever required for it.
        if (host.isNullOrBlank()) return // can't enforce without a name
        // Lowercasing with Locale.ROOT keeps the lookup independent of the default locale. Hosts
        // absent from the map return without a pin check.
        val expected = activePinsByHost[host.lowercase(Locale.ROOT)] ?: return

        // Pin only certificates on the signature-linked path walked out of the
        // served chain — never arbitrary parts of it. This closes the
        // injected-leaf bypass described in the class KDoc.
        val path = try {
            validatedPath(chain)
        } catch (e: RuntimeException) {
            throw CertificateException(
                "SPKI pin check for $host could not walk the chain: ${e.message}",
                e,
            )
        }

        // One match anywhere on the path is enough: the leaf, an intermediate or the anchor. This
        // lets a pin name any of them.
        for (cert in path) {
            if (computeSpkiHash(cert) in expected) return // pin holds for some cert on the path
        }

        // Also reached for an empty chain, whose path is empty.
        throw CertificateException(
            "SPKI pin mismatch for $host (no certificate on the validated path of " +
                "${path.size} [served ${chain.size}] matched the " +
                "${expected.size} configured pin(s)).",
        )
    }

    /**
     * Return the chain of certificates forming a path out of the served chain:
     * starting from the served leaf, follow each certificate's issuer to a known
     * platform trust anchor or, failing that, to a certificate provided later in
     * the served chain (an intermediate), verifying every signature along the way.
     * The walk stops at the first trust anchor reached, when the served chain
     * runs out, or after [MAX_PATH_LENGTH] steps.
     *
     * Defends against a TLS MitM (the device-trust-store attacker described in
     * the class KDoc) that presents their *own* leaf — re-issued for the pinned
     * hostname from a CA they added to the trust store — followed by a genuine
     * pinned root, or that reorders / pads the served chain. Because each cert
     * on the returned path is signature-linked to the leaf, a certificate that
     * did not sign the path is never matched against the pins.
     *
     * Not a full PKIX validator (no name constraints, key usage, basicConstraints
     * or revocation — [delegate] already ran the standard validation before we
     * get here). It only adds a structural guarantee that whatever certificate
     * we hash is on a signature-linked path from the leaf.
     */
    internal fun validatedPath(chain: Array<X509Certificate>): List<X509Certificate> {
        // An empty path makes enforcePins throw a mismatch.
        if (chain.isEmpty()) return emptyList()
        // Served certificates not yet placed on the path.
        val servedCandidates = chain.drop(1).toMutableList()
        val path = mutableListOf(chain[0])
        // Each step adds at most one certificate, so the path holds at most 11 entries: the leaf
        // plus 10.
        repeat(MAX_PATH_LENGTH) {
            val current = path.last()

            // Anchor on a known platform CA whose subject matches the issuer of
            // the current cert — stop at the first such anchor that actually signed it.
            val anchoredRoot = trustAnchorsBySubject[current.issuerX500Principal]
                ?.firstOrNull { signer -> isSignedBy(current, signer) }
            // Anchors are tried before served intermediates, so the platform's own anchor
            // certificate ends the path even if the server sent a copy.
            if (anchoredRoot != null) {
                // Don't re-add the anchor if it is the current certificate
                // (a self-signed root served as its own leaf).
                if (anchoredRoot != current) path.add(anchoredRoot)
                // Reached a trust anchor — trailing server-supplied certs past
                // the anchor are ignored.
                return path
            }

            // No anchor matched, so try to extend with a served intermediate.
            // Only a cert that signed `current` and hasn't already been consumed
            // is taken, so the loop strictly advances instead of re-scanning.
            val nextSigner = servedCandidates.firstOrNull { candidate ->
                candidate != current && isSignedBy(current, candidate)
            } ?: return path // chain runs out without reaching a trust anchor

            // Removing the signer means each served certificate is used at most once, so a signing
            // cycle cannot repeat.
            servedCandidates.remove(nextSigner)
            path.add(nextSigner)
        }
        // Reached after MAX_PATH_LENGTH extensions without an anchor; this partial path is still
        // hashed.
        return path
    }

    companion object {
        /**
         * Upper bound on the number of steps of the path walk in [validatedPath],
         * so a maliciously long or padded chain cannot stall the handshake.
         */
        const val MAX_PATH_LENGTH: Int = 10

        /**
         * Compute SHA-256 of the X.509 SubjectPublicKeyInfo (i.e. `cert.publicKey.encoded`,
         * which is the DER-encoded SubjectPublicKeyInfo block), encoded with
         * `Base64.getEncoder()`.
         */
        fun computeSpkiHash(cert: X509Certificate): String {
            // A fresh MessageDigest per call, because instances are not thread-safe and concurrent
            // handshakes may call this.
            val digest = MessageDigest.getInstance("SHA-256")
            val spki = digest.digest(cert.publicKey.encoded)
            // Standard padded Base64: 32 digest bytes give 44 characters ending in one "=".
            // URL-safe or unpadded pins never match.
            return Base64.getEncoder().encodeToString(spki)
        }

        /**
         * Whether [subject]'s issuer name equals [signer]'s subject name and
         * [subject]'s signature verifies against [signer]'s public key.
         */
        private fun isSignedBy(subject: X509Certificate, signer: X509Certificate): Boolean =
            subject.issuerX500Principal == signer.subjectX500Principal &&
                try {
                    // The issuer-name check above short-circuits and skips this costly verify.
                    // Only GeneralSecurityException becomes false; other exceptions propagate to
                    // enforcePins.
                    subject.verify(signer.publicKey)
                    true
                } catch (_: GeneralSecurityException) {
                    false
                }
    }
}
