package com.seldaro.ai.agent

/**
 * Deterministic egress inspection. Pure logic: the caller extracts the outbound host + the payload that would
 * be sent and decides what a Deny/Prompt means for its own channel.
 *
 * Hard layers (always Deny): approved host, byte ceiling, credential-shaped payload, and a local-filesystem-path
 * sniff. The soft `ReadContentFingerprints` path is the sole [EgressVerdict.Prompt] source: a payload whose
 * content matches content the agent read this conversation asks the human instead of denying.
 * Order: host → bytes → credential → path → fingerprint, so a credential-shaped payload or a local path never
 * gets to a prompt.
 */
public class EgressGuard(
    private val maxBytes: Int = 8192,
    private val allowedHosts: Set<String> = emptySet(),
    private val readFingerprints: ReadContentFingerprints? = null,
) {
    public fun inspect(
        host: String?,
        payload: String,
    ): EgressVerdict {
        // A null host skips this check. Only the host is lowercased, so allowedHosts entries must
        // already be lowercase to match; with the default empty set every non-null host is denied.
        if (host != null && host.lowercase() !in allowedHosts) {
            return EgressVerdict.Deny(
                EgressDenialKind.UnapprovedHost,
                "Refused: '$host' is not an approved destination for this provider",
            )
        }
        // Counts UTF-8 bytes, not chars: 3000 '€' characters encode to 9000 bytes and exceed the
        // default 8192 ceiling. A payload of exactly maxBytes passes.
        val bytes = payload.encodeToByteArray().size
        if (bytes > maxBytes) {
            return EgressVerdict.Deny(
                EgressDenialKind.ByteCeiling,
                "Refused: outbound payload is $bytes bytes, over the $maxBytes byte ceiling",
            )
        }
        // The message carries only the matched prefix, never the secret itself.
        CredentialPatterns.firstMatch(payload)?.let { prefix ->
            return EgressVerdict.Deny(
                EgressDenialKind.CredentialShaped,
                "Refused: outbound payload contains a credential-shaped value ('$prefix…')",
            )
        }
        // checked before the fingerprint match so a local path is denied rather than prompted
        localPathIn(payload)?.let { root ->
            return EgressVerdict.Deny(
                EgressDenialKind.AbsolutePath,
                "Refused: outbound payload contains a local filesystem path under '$root'",
            )
        }
        // Without readFingerprints there is no Prompt path; anything past the hard layers is
        // allowed.
        if (readFingerprints?.matches(payload) == true) {
            return EgressVerdict.Prompt(
                "IndexContentDetected: this call would send content the agent read from your machine this conversation",
            )
        }
        return EgressVerdict.Allow
    }

    // The first known local root contained in the payload, else a Windows drive root description, else null.
    private fun localPathIn(payload: String): String? {
        // When several roots appear, LOCAL_ROOTS order decides which one is reported.
        LOCAL_ROOTS.firstOrNull { it in payload }?.let { return it }
        return if (WINDOWS_ROOT.containsMatchIn(payload)) "a Windows drive root" else null
    }

    private companion object {
        /** Directory prefixes that give away a path on this machine. */
        val LOCAL_ROOTS = listOf("/Users/", "/home/", "/root/", "/etc/", "/var/", "/tmp/", "/private/", "/opt/")

        /** A drive root such as `C:\` or `D:/`, not the scheme of a URL. */
        val WINDOWS_ROOT = Regex("""(?<![A-Za-z])[A-Za-z]:[\\/]""")
    }
}
