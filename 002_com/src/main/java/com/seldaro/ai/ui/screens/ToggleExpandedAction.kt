/*
 * Toggles which listing is expanded. Only one template id is stored, so expanding one listing
 * collapses any other.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceListing

class ToggleExpandedAction(private val listing: MarketplaceListing, private val expandedTemplateIdState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Invoking this on the listing that is already expanded sets the id to null.
        expandedTemplateIdState.value = if (expandedTemplateIdState.value == listing.template.templateId) null else listing.template.templateId
    }
}
