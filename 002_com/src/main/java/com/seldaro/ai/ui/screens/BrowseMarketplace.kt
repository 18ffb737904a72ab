package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceKind
import com.seldaro.ai.marketplace.MarketplaceService

/**
 * Browse the marketplace for the selected kind, passing the query only when
 * it is not blank.
 */
suspend fun browseMarketplace(
    service: MarketplaceService,
    kindState: MutableState<MarketplaceKind>,
    queryState: MutableState<String>,
) {
    val kind = kindState.value
    val query = queryState.value
    // Whitespace-only text counts as blank too, so "   " reaches browse as null, just like an
    // empty query.
    val queryFilter = if (query.isBlank()) null else query
    service.browse(kind, queryFilter)
}
