/*
 * Orders provider trust. rank reverses ordinal: FirstPartyBuiltin is 3, DiscoveredRemote is 0.
 */
package com.seldaro.ai.agent

/** How far a tool's provider is trusted, most trusted first; [rank] grows with trust. */
enum class ToolTrustTier {
    FirstPartyBuiltin, FirstPartyPack, UserAddedLocal, DiscoveredRemote;

    val rank: Int get() = entries.size - 1 - ordinal
}
