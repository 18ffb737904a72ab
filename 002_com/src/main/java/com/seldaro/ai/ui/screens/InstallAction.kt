/*
 * Installs a listing's template in a coroutine. Before the launch it marks that template id as
 * busy and clears any earlier error. When the install result arrives, it stores the failure
 * message if there is one and then clears the busy mark.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InstallAction(private val listing: MarketplaceListing, private val scope: CoroutineScope, private val busyTemplateIdState: MutableState<String?>, private val actionErrorState: MutableState<String?>, private val service: MarketplaceService) : () -> Unit {
    override fun invoke() {
        busyTemplateIdState.value = listing.template.templateId
        actionErrorState.value = null
        scope.launch {
            val result = service.install(listing.template)
            // A failure with a null message still shows the fallback text "Install failed".
            result.exceptionOrNull()?.let { actionErrorState.value = it.message ?: "Install failed" }
            busyTemplateIdState.value = null
        }
    }
}
