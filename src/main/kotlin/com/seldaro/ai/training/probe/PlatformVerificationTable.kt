package com.seldaro.ai.training.probe

/**
 * The platform/backend verification matrix as compiled data. A cell is keyed
 * as `"<platformKey>/<backend>"` and reads `verified-on-hardware` only when
 * that key is in [verified]; every other cell is `unverified-on-hardware`.
 * [COMPILED_IN] is empty, so all cells are unverified. Other sets can be
 * passed in, e.g. for tests.
 */
class PlatformVerificationTable(
    private val verified: Set<String>,
) {
    companion object {
        /**
         * Keys must match "<platformKey>/<backend>" exactly, with case-sensitive equality; a null
         * backend never matches, so it stays unverified whatever the set holds.
         */
        val COMPILED_IN = PlatformVerificationTable(emptySet())
    }

    /** `"verified-on-hardware"` | `"unverified-on-hardware"`. */
    fun of(platformKey: String, backend: String?): String =
        if (backend != null && "$platformKey/$backend" in verified) "verified-on-hardware" else "unverified-on-hardware"
}
