package com.seldaro.ai.cli

/**
 * The resolved result-count limit, with the clamp recorded. [requested] is what the user asked for; [effective] is
 * what is actually returned. [cappedNotice] surfaces a clamp, so an exact-cap result is distinguishable from a
 * capped one.
 */
data class ResolvedLimit(val requested: Int, val effective: Int) {

    /** True when [requested] exceeded the cap and was clamped down. */
    val capped: Boolean get() = effective < requested

    /** The notice for a capped request, or null when no clamp happened. */
    fun cappedNotice(): String? =
        if (!capped) null else "[limit] --limit $requested exceeds the 100-row ceiling; " +
            "returning at most $effective."
}
