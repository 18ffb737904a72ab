/*
 * Uninstalls a listing's payload in a coroutine, passing the payload id and the listing's kind.
 * Before the launch it marks the template busy and clears any earlier error. When the result
 * arrives, it stores any failure message and then clears the busy mark.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.marketplace.MarketplaceListing
import com.seldaro.ai.marketplace.MarketplaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UninstallAction(private val listing: MarketplaceListing, private val scope: CoroutineScope, private val busyTemplateIdState: MutableState<String?>, private val actionErrorState: MutableState<String?>, private val service: MarketplaceService) : () -> Unit {
    override fun invoke() {
        // A listing with a null payload id does nothing: no busy mark is set, the error is not
        // cleared and no coroutine is launched.
        listing.payloadId?.let { payloadId ->
            busyTemplateIdState.value = listing.template.templateId
            actionErrorState.value = null
            scope.launch {
                val result = service.uninstall(payloadId, listing.kind)
                result.exceptionOrNull()?.let { actionErrorState.value = it.message ?: "Uninstall failed" }
                busyTemplateIdState.value = null
            }
        }
    }
}
