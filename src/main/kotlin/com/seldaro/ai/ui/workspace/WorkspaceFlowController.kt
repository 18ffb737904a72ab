/*
 * Drives workspace setup from picking a business type, through entering details, to a created
 * business, exposing Compose state that the screen reads. loadTypes fills the type list,
 * continueFromType moves to Details, submitDetails validates the form and seeds the business view
 * model before creating the business, and finish hands the result to the host. Network and
 * creation results arrive asynchronously, so each one checks the disposed flag before changing any
 * state.
 */
package com.seldaro.ai.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest

import kotlinx.coroutines.CoroutineScope

/**
 * Owns the workspace-setup state machine + API callbacks. The outer
 * composable switches on [step] to render the current panel.
 *
 * The `disposed` flag makes callbacks that resolve after the composition
 * is gone return without touching state.
 */
internal class WorkspaceFlowController(
    private val scope: CoroutineScope,
    private val businessVm: BusinessViewModel,
    private val config: WorkspaceUiConfig,
    private val onCompleteCb: (Business) -> Unit,
    private val onErrorCb: (String) -> Unit,
) {
    /**
     * Starts at TypePick and changes only in continueFromType, back, or a successful creation.
     */
    var step: Step by mutableStateOf<Step>(Step.TypePick)
        private set

    val types = mutableStateListOf<BusinessType>()
    var typesLoading by mutableStateOf(false)
        private set
    var typesError by mutableStateOf<String?>(null)
        private set
    var selectedType by mutableStateOf<BusinessType?>(null)
        private set
    var isSubmitting by mutableStateOf(false)
        private set
    var formError by mutableStateOf<String?>(null)
        private set

    /**
     * Set once by dispose and never reset, so a disposed controller ignores later loads, results
     * and finish.
     */
    private var disposed = false

    fun dispose() { disposed = true }

    fun loadTypes() {
        // A call while a load is in flight is dropped, so only one request runs at a time.
        if (typesLoading || disposed) return
        typesLoading = true
        typesError = null
        BusinessTypeNetwork.shared().retrieve(BusinessTypeRequest("")) { response, err ->
            if (disposed) return@retrieve
            typesLoading = false
            if (response != null) {
                types.clear()
                types.addAll(response.payload)
            } else {
                // Falls back to the configured message when the response carries no error text,
                // and the existing types list is left unchanged.
                typesError = err ?: config.strings.typeLoadFailed
            }
        }
    }

    fun selectType(type: BusinessType) { selectedType = type }

    fun continueFromType() {
        val picked = selectedType ?: return
        formError = null
        step = Step.Details(picked)
    }

    /**
     * Always clears the form error, but only a Details step goes back; from TypePick or Complete
     * the step stays.
     */
    fun back() {
        formError = null
        val s = step
        if (s is Step.Details) step = Step.TypePick
    }

    fun submitDetails(
        name: String,
        email: String,
        mobile: String,
        dialCode: String,
        countryCode: String,
    ) {
        // Blocks a second submit until the create callback resets isSubmitting.
        if (isSubmitting) return
        val s = step as? Step.Details ?: return
        val picked = s.type ?: return

        // Inline validation before submitting.
        if (name.trim().isEmpty()) {
            formError = config.strings.errorNameRequired
            return
        }
        // Only the name and email checks can stop submission; the mobile number is passed on as
        // given.
        if (!isValidEmail(email)) {
            formError = config.strings.errorEmailInvalid
            return
        }
        formError = null
        isSubmitting = true

        // Seed the view model's new-business payload before creating it.
        businessVm.setNameForNewBusiness(name.trim())
        businessVm.setEmailForNewBusiness(email.trim())
        businessVm.setMobileForNewBusiness(mobile.trim())
        // CountryCode takes the country code first and the dial code second, the reverse of this
        // method's parameter order.
        businessVm.setDialCodeForNewBusiness(CountryCode(countryCode, dialCode))
        businessVm.setBusinessTypeForEdit(picked.id)

        businessVm.createNewBusiness(picked) { created ->
            if (disposed) return@createNewBusiness
            isSubmitting = false
            // A null result and an empty id both count as failure. The message goes to the form
            // and to onErrorCb, and the step stays on Details so the user can submit again.
            if (created == null || created.id.isEmpty()) {
                val msg = config.strings.errorCreateFailed
                formError = msg
                onErrorCb(msg)
                return@createNewBusiness
            }
            // Success does not call onCompleteCb; the host receives the business only when finish
            // runs on the Complete step.
            businessVm.setMyBusiness(created)
            step = Step.Complete(created)
        }
    }

    fun finish() {
        if (disposed) return
        val s = step as? Step.Complete ?: return
        val b = s.business ?: return
        onCompleteCb(b)
    }

    fun dismissError() { formError = null }
}
