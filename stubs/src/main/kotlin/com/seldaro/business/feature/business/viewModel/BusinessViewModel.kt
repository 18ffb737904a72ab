// Stand-in for the maker's business library view model (com.seldaro:business): it creates and
// selects workspaces through the Koin-bound BusinessRepository.
package com.seldaro.business.feature.business.viewModel

import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.country.CountryCode
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.businessType.model.BusinessType
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BusinessViewModel : KoinComponent {
    private val repository: BusinessRepository by inject()
    private var newName = ""
    private var newEmail = ""
    private var newMobile = ""
    private var newDialCode: CountryCode? = null
    private var businessTypeId = ""

    fun loadBusiness() = repository.load()

    fun setNameForNewBusiness(name: String) { newName = name }

    fun setEmailForNewBusiness(email: String) { newEmail = email }

    fun setMobileForNewBusiness(mobile: String) { newMobile = mobile }

    fun setDialCodeForNewBusiness(code: CountryCode) { newDialCode = code }

    fun setBusinessTypeForEdit(id: String) { businessTypeId = id }

    /** Creates the workspace from the values set above; [onResult] gets null when no user is signed in. */
    fun createNewBusiness(type: BusinessType, onResult: (Business?) -> Unit) {
        val business = Business(
            id = Uuid.random().toString(),
            name = newName,
            businessTypeId = businessTypeId.ifBlank { type.id },
            email = newEmail,
            mobile = newMobile,
            dialCode = newDialCode,
        )
        onResult(business.takeIf { repository.add(it) })
    }

    fun setMyBusiness(business: Business) = repository.select(business)
}
