package com.seldaro.ai

internal object VersionGate {
    /**
     * Compare two dot-separated version strings numerically.
     * Parts that don't parse as integers are dropped; missing trailing parts count as 0.
     * Returns negative if a < b, zero if equal, positive if a > b.
     */
    private fun compareSemver(a: String, b: String): Int {
        // Dropped parts shift later ones. "1.6.4-beta" gives [1, 6], which equals "1.6.0", and
        // "1.x.3" gives [1, 3].
        val aParts = a.split(".").mapNotNull { it.toIntOrNull() }
        val bParts = b.split(".").mapNotNull { it.toIntOrNull() }
        val maxLen = maxOf(aParts.size, bParts.size)
        for (i in 0 until maxLen) {
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            // Callers use only the sign. For example, "1.10" vs "1.9" gives 10 - 9 = 1, so 1.10 is
            // newer.
            if (av != bv) return av - bv
        }
        return 0
    }

    /**
     * Returns [GateResult.UpdateRequired] when [currentVersion] is older than [minVersion],
     * [GateResult.UpdateRecommended] when older than [recommendedVersion],
     * or [GateResult.Allowed] otherwise.
     *
     * When [recommendedVersion] is null only [GateResult.Allowed] or [GateResult.UpdateRequired]
     * are possible; [GateResult.UpdateRecommended] is never returned.
     */
    fun check(
        currentVersion: String,
        minVersion: String,
        recommendedVersion: String?,
    ): GateResult {
        // The required check runs first, so a version below both the minimum and the recommended
        // version reports UpdateRequired.
        if (compareSemver(currentVersion, minVersion) < 0) return GateResult.UpdateRequired
        if (recommendedVersion != null && compareSemver(
                currentVersion,
                recommendedVersion
            ) < 0
        ) return GateResult.UpdateRecommended
        // A version exactly equal to the minimum or the recommended version is allowed.
        return GateResult.Allowed
    }
}
