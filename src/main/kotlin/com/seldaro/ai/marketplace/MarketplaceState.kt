package com.seldaro.ai.marketplace

/**
 * Unified marketplace list state. `listings` holds the entries for the
 * selected `kind`.
 */
data class MarketplaceState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val listings: List<MarketplaceListing> = emptyList(),
    val kind: MarketplaceKind = MarketplaceKind.Agent,
)
