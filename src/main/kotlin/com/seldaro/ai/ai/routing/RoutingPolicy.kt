package com.seldaro.ai.ai.routing

/**
 * How aggressively requests escalate between local and cloud.
 *
 * Looked up by ordinal — DO NOT reorder. Append new policies at the end only.
 */
enum class RoutingPolicy(
    val displayName: String,
    val description: String
) {
    /** Honor the user's manually-selected provider & model; never override. */
    OFF(
        "Off",
        "Keep the manually selected provider and model."
    ),

    /** Local first; escalate to cloud only when the prompt looks hard. (Default.) */
    LOCAL_PREFERRED(
        "Prefer local",
        "Use a local model when possible; escalate to cloud for hard tasks."
    ),

    /** Always use a local model. Never touch the cloud. */
    LOCAL_ONLY(
        "Local only",
        "Always use a local model. Never touch the cloud."
    ),

    /** Cloud first; downgrade to a cheap cloud model only when the prompt is clearly trivial. */
    CLOUD_PREFERRED(
        "Prefer cloud",
        "Use a cloud model by default; downgrade to a cheap one for trivial tasks."
    ),

    /** Always use a cloud model. Never fall back to local. */
    CLOUD_ONLY(
        "Cloud only",
        "Always use a cloud model. Never fall back to local."
    );

    companion object {
        /**
         * A negative or out-of-range ordinal, such as a stored value from a removed entry, falls
         * back to LOCAL_PREFERRED instead of throwing.
         */
        fun fromOrdinal(ordinal: Int): RoutingPolicy =
            entries.getOrElse(ordinal) { LOCAL_PREFERRED }
    }
}
