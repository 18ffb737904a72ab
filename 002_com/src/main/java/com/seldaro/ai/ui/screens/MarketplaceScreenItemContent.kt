/*
 * Builds one marketplace list row. It reads the listing at the given index and compares that
 * listing's template id with shared state holders to get the expanded and busy flags. It then
 * hands those flags, plus callbacks kept across recompositions, to MarketplaceListingCard. Each
 * state holder stores a single id shared by every row, so only the row whose id matches counts as
 * expanded or busy.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService

import kotlinx.coroutines.CoroutineScope

/**
 * Per-listing item content for the marketplace [androidx.compose.foundation.lazy.LazyColumn].
 * Renders one [MarketplaceListingCard] per listing; the card's callbacks
 * ([toggleExpandAction], [primaryAction], [secondaryAction]) are remembered per listing so they
 * are only rebuilt when the listing, scope or service changes.
 */
class MarketplaceScreenItemContent(
    private val items: List<MarketplaceListing>,
    private val coroutineScope: CoroutineScope,
    private val service: MarketplaceService,
    private val expandedTemplateIdState: MutableState<String?>,
    private val busyTemplateIdState: MutableState<String?>,
    private val actionErrorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val listing = items[index]
        val expanded = expandedTemplateIdState.value == listing.template.templateId
        val busy = busyTemplateIdState.value == listing.template.templateId
        val toggle = remember(listing) { toggleExpandAction(listing, expandedTemplateIdState) }
        // Scope and service are keys, so replacing either rebuilds the callback rather than
        // keeping the old captured one.
        val primary = remember(listing, coroutineScope, service) {
            primaryAction(listing, coroutineScope, busyTemplateIdState, actionErrorState, service)
        }
        val secondary = remember(listing, coroutineScope, service) {
            secondaryAction(listing, coroutineScope, busyTemplateIdState, actionErrorState, service)
        }
        MarketplaceListingCard(
            listing,
            expanded,
            busy,
            toggle,
            primary,
            secondary,
        )
    }
}
